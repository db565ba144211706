/*
 * Online meeting providers, each carried in JSON as a camel-case string.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

public enum OnlineMeetingProvider {

    TEAMS_FOR_BUSINESS("teamsForBusiness"),
    SKYPE_FOR_BUSINESS("skypeForBusiness"),
    SKYPE_FOR_CONSUMER("skypeForConsumer"),
    /**
     * Exists as a JSON value in its own right, not as a Java-side fallback.
     */
    UNKNOWN("unknown");

    private String type;

    OnlineMeetingProvider(String type) {
        this.type = type;
    }

    /**
     * Jackson writes and reads each constant through this string.
     */
    @JsonValue
    public String getType() {
        return type;
    }
}
