package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The Graph event type: a single event, a series master, or one occurrence or exception of
 * a series.
 * JSON carries the lower-camel string, not the constant name.
 */
public enum EventType {

    SINGLE_INSTANCE("singleInstance"),
    OCCURRENCE("occurrence"),
    EXCEPTION("exception"),
    /**
     * Occurrences and exceptions belong to a series headed by this type.
     */
    SERIES_MASTER("seriesMaster");

    private final String type;

    EventType(String type) {
        this.type = type;
    }

    /**
     * Jackson also reads by this value, so "seriesMaster" maps to SERIES_MASTER.
     */
    @JsonValue
    public String getType() {
        return type;
    }
}
