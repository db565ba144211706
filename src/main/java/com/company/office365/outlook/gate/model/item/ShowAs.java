package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The free/busy status an event shows.
 * JSON carries the lower-camel string, not the constant name.
 */
public enum ShowAs {

    FREE("free"),
    TENTATIVE("tentative"),
    BUSY("busy"),
    OOF("oof"),
    WORKING_ELSEWHERE("workingElsewhere"),
    UNKNOWN("unknown");

    private final String type;

    ShowAs(String type) {
        this.type = type;
    }

    /**
     * Jackson also uses this when reading, so "workingElsewhere" is accepted and
     * "WORKING_ELSEWHERE" is not.
     */
    @JsonValue
    public String getType() {
        return type;
    }
}
