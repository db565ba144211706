/*
 * Importance levels, each sent as a lowercase JSON string.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

public enum Importance {
    LOW("low"),
    NORMAL("normal"),
    HIGH("high");

    private String id;

    Importance(String id) {
        this.id = id;
    }

    @JsonValue
    public String getId() {
        return id;
    }
}
