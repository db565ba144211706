/*
 * Lists the purpose values for a user, such as room or equipment; Jackson writes each constant as
 * its lower-case @JsonValue string, so EQUIPMENT becomes "equipment" and OTHERS becomes "others".
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

public enum UserPurposeType {

    /**
     * Unknown.
     */
    UNKNOWN("unknown"),

    /**
     * User.
     */
    USER("user"),

    /**
     * Linked.
     */
    LINKED("linked"),

    /**
     * Shared.
     */
    SHARED("shared"),

    /**
     * Room.
     */
    ROOM("room"),

    /**
     * Equipment.
     */
    EQUIPMENT("equipment"),

    /**
     * Others.
     */
    OTHERS("others");

    private String type;

    UserPurposeType(String type) {
        this.type = type;
    }

    @JsonValue
    public String getType() {
        return type;
    }
}
