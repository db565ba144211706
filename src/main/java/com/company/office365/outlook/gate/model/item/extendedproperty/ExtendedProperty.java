package com.company.office365.outlook.gate.model.item.extendedproperty;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;
import java.util.Objects;

/**
 * A Graph single-value extended property {id, value}. Graph carries every value as a string,
 * whatever its MAPI type, e.g. {"id": "Integer 0x0e08", "value": "1024"}.
 */
public class ExtendedProperty implements Serializable {

    private static final long serialVersionUID = -2793524717283361734L;

    /**
     * The type word before the tag, e.g. "Integer" in "Integer 0x0e08", tells how to read the
     * string value.
     */
    private String id;

    private String value;

    /**
     * Needed for JSON reading, because declaring the two-argument constructor removes Java's
     * implicit no-argument one.
     */
    public ExtendedProperty() {
    }

    /**
     * The value is stored as String.valueOf(value): numbers as decimal text, a joda DateTime as
     * its ISO-8601 form. A null value stays null.
     */
    public ExtendedProperty(String id, Object value) {
        this.id = id;
        // String.valueOf alone would turn null into the four-letter text "null"; the check keeps
        // it null.
        this.value = Objects.isNull(value) ? null : String.valueOf(value);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
