package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The format of a Body's content.
 * JSON carries the lower-camel string, not the constant name.
 */
public enum BodyType {

    TEXT("text"),
    HTML("html");

    private final String type;

    BodyType(String type) {
        this.type = type;
    }

    /**
     * Jackson also matches incoming strings to this value, not to the constant name.
     */
    @JsonValue
    public String getType() {
        return type;
    }
}
