/*
 * Follow-up flag states, each mapped to a camel-case JSON string.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

public enum FlagStatus {

    NOT_FLAGGED("notFlagged"),

    COMPLETE("complete"),

    FLAGGED("flagged");

    private String type;

    FlagStatus(String type) {
        this.type = type;
    }

    /**
     * Jackson uses this value for both writing and reading.
     */
    @JsonValue
    public String getType() {
        return type;
    }
}
