package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A day in a recurrence pattern. DAY, WEEKDAY and WEEKEND_DAY are EWS day groups that Graph
 * does not accept; CalendarHelper replaces them before an event is sent to Graph.
 * JSON carries the lower-camel string, not the constant name.
 */
public enum DayOfTheWeek {

    SUNDAY("sunday"),
    MONDAY("monday"),
    TUESDAY("tuesday"),
    WEDNESDAY("wednesday"),
    THURSDAY("thursday"),
    FRIDAY("friday"),
    SATURDAY("saturday"),
    DAY("day"),
    WEEKDAY("weekday"),
    /**
     * The two-word name goes out as "weekendDay", not "weekend_day".
     */
    WEEKEND_DAY("weekendDay");

    private final String type;

    DayOfTheWeek(String type) {
        this.type = type;
    }

    /**
     * Also used to read JSON, so "monday" maps back to MONDAY.
     */
    @JsonValue
    public String getType() {
        return type;
    }
}
