package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The sensitivity of an event.
 * JSON carries the lower-camel string, not the constant name.
 */
public enum Sensitivity {

    NORMAL("normal"),
    PERSONAL("personal"),
    PRIVATE("private"),
    CONFIDENTIAL("confidential");

    private final String type;

    Sensitivity(String type) {
        this.type = type;
    }

    /**
     * Jackson also uses this when reading, so only these lower-case strings map back to a
     * constant.
     */
    @JsonValue
    public String getType() {
        return type;
    }
}
