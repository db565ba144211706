package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * How often a recurring event repeats.
 * JSON carries the lower-camel string, not the constant name.
 */
public enum RecurrencePatternType {

    DAILY("daily"),
    WEEKLY("weekly"),
    ABSOLUTE_MONTHLY("absoluteMonthly"),
    RELATIVE_MONTHLY("relativeMonthly"),
    ABSOLUTE_YEARLY("absoluteYearly"),
    RELATIVE_YEARLY("relativeYearly");

    private final String type;

    RecurrencePatternType(String type) {
        this.type = type;
    }

    /**
     * Jackson also uses this when reading, so only these strings map back to a constant, not the
     * constant names.
     */
    @JsonValue
    public String getType() {
        return type;
    }
}
