/*
 * Attendee roles, each mapped to a lowercase JSON string.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

public enum AttendeeType {
    REQUIRED("required"),
    OPTIONAL("optional"),
    RESOURCE("resource");

    private String id;

    AttendeeType(String id) {
        this.id = id;
    }

    /**
     * Jackson writes and reads each constant as this string.
     */
    @JsonValue
    public String getId() {
        return id;
    }
}
