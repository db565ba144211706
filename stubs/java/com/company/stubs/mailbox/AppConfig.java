// Stand-in for the Microsoft identity platform: the registered application the module signs in as.
package com.company.stubs.mailbox;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * The application registration: tenant, client id and secret, and the application permissions
 * (roles) granted for Graph and for EWS. Tests change it at run time to make sign-in fail or a
 * token lack a permission, so every accessor is synchronized.
 */
public final class AppConfig {

    private String tenantId;
    private String clientId;
    private String clientSecret;
    private String displayName;
    private String objectId;
    private String graphResource;
    private String ewsResource;
    private List<String> graphRoles;
    private List<String> ewsRoles;

    static AppConfig fromJson(JsonNode n) {
        AppConfig c = new AppConfig();
        c.tenantId = n.path("tenantId").asText();
        c.clientId = n.path("clientId").asText();
        c.clientSecret = n.path("clientSecret").asText();
        c.displayName = n.path("displayName").asText("Stand-in application");
        // The object id defaults to the client id here, whereas in Microsoft Entra ID a
        // registration's object id differs from its application (client) id.
        c.objectId = n.path("objectId").asText(c.clientId);
        c.graphResource = n.path("graphResource").asText("https://graph.microsoft.com");
        c.ewsResource = n.path("ewsResource").asText("https://outlook.office365.com");
        c.graphRoles = strings(n.path("graphRoles"));
        c.ewsRoles = strings(n.path("ewsRoles"));
        return c;
    }

    private static List<String> strings(JsonNode array) {
        List<String> list = new ArrayList<>();
        array.forEach(e -> list.add(e.asText()));
        return list;
    }

    public synchronized String getTenantId() {
        return tenantId;
    }

    public synchronized String getClientId() {
        return clientId;
    }

    public synchronized String getClientSecret() {
        return clientSecret;
    }

    public synchronized void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public synchronized String getDisplayName() {
        return displayName;
    }

    /** Object id of the application registration, served by GET applications(appId='...'). */
    public synchronized String getObjectId() {
        return objectId;
    }

    /** Resource (audience) of Graph tokens, e.g. https://graph.microsoft.com. */
    public synchronized String getGraphResource() {
        return graphResource;
    }

    /** Resource (audience) of EWS tokens, e.g. https://outlook.office365.com. */
    public synchronized String getEwsResource() {
        return ewsResource;
    }

    public synchronized List<String> getGraphRoles() {
        return new ArrayList<>(graphRoles);
    }

    public synchronized void setGraphRoles(List<String> graphRoles) {
        this.graphRoles = new ArrayList<>(graphRoles);
    }

    public synchronized List<String> getEwsRoles() {
        return new ArrayList<>(ewsRoles);
    }

    public synchronized void setEwsRoles(List<String> ewsRoles) {
        this.ewsRoles = new ArrayList<>(ewsRoles);
    }
}
