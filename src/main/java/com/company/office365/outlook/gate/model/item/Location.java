/*
 * Holds the display name of a place as a one-field bean; Jackson maps it by name, and being
 * Serializable lets it be Java-serialized with the object that holds it.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

/**
 * The place of an event; only its display name is used.
 */
public class Location implements Serializable {

    private static final long serialVersionUID = 4463017512640549922L;

    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
