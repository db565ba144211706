package com.company.office365.outlook.gate.model.item;

import java.io.Serializable;

/**
 * One internet message header, {name, value}.
 */
public class MessageHeader implements Serializable {

    private static final long serialVersionUID = 5903178522097160514L;

    private String name;

    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * "Name: value", the form the header has in the message, because the list's toString() is
     * shown to the user as the header text.
     */
    @Override
    public String toString() {
        // Null name or value prints as the text "null", because string concatenation turns null
        // into that word.
        return name + ": " + value;
    }
}
