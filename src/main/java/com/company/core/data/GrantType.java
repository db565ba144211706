package com.company.core.data;

/**
 * OAuth2 grant types of the token request.
 */
public enum GrantType {
    CLIENT_CREDENTIALS("client_credentials"),
    PASSWORD("password");

    private final String key;

    GrantType(String key) {
        this.key = key;
    }

    /**
     * The value of the grant_type form field.
     */
    public String getKey() {
        return key;
    }
}
