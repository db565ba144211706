/*
 * Lists the kinds of recurrence range; Jackson writes each constant as the string from its
 * @JsonValue getter, such as NO_END as "noEnd".
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

public enum RecurrenceRangeType {

    /**
     * No end.
     */
    NO_END("noEnd"),

    /**
     * Numbered.
     */
    NUMBERED("numbered"),

    /**
     * End date.
     */
    END_DATE("endDate");

    private final String type;

    RecurrenceRangeType(String type) {
        this.type = type;
    }

    @JsonValue
    public String getType() {
        return type;
    }
}
