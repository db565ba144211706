package com.company.core.gate.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Answer of an OAuth2 token endpoint: the token, or the error that kept the service from giving
 * one.
 */
public class TokenInfo {

    /**
     * The snake-case names match the fields of the token endpoint's JSON answer.
     */
    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("token_type")
    private String tokenType;

    /**
     * Seconds the token lives, as the service sends it; the OAuth2 gate replaces it with the
     * absolute time (epoch millis) at which the cached token is dropped.
     */
    @JsonProperty("expires_in")
    private Long expiresIn;

    /**
     * When the service refuses, the answer carries this in place of a token.
     */
    @JsonProperty("error")
    private String error;

    @JsonProperty("error_description")
    private String errorDescription;

    /**
     * Numeric codes of the sign-in service, e.g. 7000222 for an expired client secret.
     */
    @JsonProperty("error_codes")
    private List<Long> errorCodes;

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    /**
     * This is the only setter. After the gate converts the value, the same field holds epoch
     * millis instead of seconds.
     */
    public void setExpiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public List<Long> getErrorCodes() {
        return errorCodes;
    }
}
