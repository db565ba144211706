/*
 * Application identity kinds, each carried in JSON as a camel-case string.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ApplicationIdentityType {

    AAD_APPLICATION("aadApplication"),
    BOT("bot"),
    TENANT_BOT("tenantBot"),
    OFFICE365_CONNECTOR("office365Connector"),
    OUTGOING_WEBHOOK("outgoingWebhook");

    private String id;

    ApplicationIdentityType(String id) {
        this.id = id;
    }

    /**
     * Jackson uses this string when writing the constant and when matching it on read.
     */
    @JsonValue
    public String getId() {
        return id;
    }
}
