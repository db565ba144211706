/*
 * Inbox classification values mapped to lowercase JSON strings.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

public enum InferenceClassification {
    FOCUSED("focused"),
    OTHER("other");

    private String id;

    InferenceClassification(String id) {
        this.id = id;
    }

    @JsonValue
    public String getId() {
        return id;
    }
}
