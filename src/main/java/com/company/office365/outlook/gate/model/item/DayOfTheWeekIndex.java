/*
 * Which occurrence of a weekday within a month. Each constant maps to a lowercase JSON word.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

public enum DayOfTheWeekIndex {

    FIRST("first"),
    SECOND("second"),
    THIRD("third"),
    FORTH("fourth"),
    LAST("last");

    private final String type;

    DayOfTheWeekIndex(String type) {
        this.type = type;
    }

    /**
     * Jackson reads and writes this string, so FORTH travels as "fourth".
     */
    @JsonValue
    public String getType() {
        return type;
    }
}
