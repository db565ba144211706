package com.company.core.gate;

import com.company.core.data.GrantType;
import com.company.core.gate.model.TokenInfo;

/**
 * Tokens of an OAuth2 sign-in service and the permissions they carry.
 */
public interface OAuth2Gate<T extends TokenInfo> {

    /**
     * The value of an Authorization header, e.g. "Bearer eyJ...".
     *
     * @param force    fetch a new token even when a cached one is still valid
     * @param resource the resource the token is for; null for the default one
     */
    String authorizationToken(boolean force, String resource, GrantType grantType);

    /**
     * The token answer, from the cache unless forced or expired.
     */
    T clientCredentials(boolean force, String resource, GrantType grantType);

    /**
     * Whether the default token carries one of the permissions.
     */
    boolean hasPermission(String... permissions);

    /**
     * Whether the token carries one of the permissions.
     */
    boolean hasPermissions(String token, String... permissions);

    /**
     * The token answer, a cached one when still valid.
     */
    default T get(String resource, GrantType grantType) {
        // This never forces a refresh; getting a new token in place of one the service refused
        // needs clientCredentials with force set to true.
        return clientCredentials(false, resource, grantType);
    }
}
