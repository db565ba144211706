// Stand-in for the Microsoft identity platform: issues and checks the unsigned access tokens.
package com.company.stubs.token;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.company.stubs.mailbox.AppConfig;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Access tokens as the sign-in service issues them for the client credentials grant: a JWT with
 * aud, iss, tid, appid and the application's roles. They are unsigned (alg none): the module only
 * decodes them to read the roles, and the stand-ins check the claims, not a signature.
 */
public final class Tokens {

    /** Lifetime Azure AD gives app tokens, in seconds. */
    public static final int LIFETIME_SECONDS = 3599;

    private Tokens() {
    }

    /** A token for a resource (audience) carrying the given roles. */
    public static String issue(AppConfig config, String resource, List<String> roles) {
        Instant now = Instant.now();
        return JWT.create()
                .withHeader(Map.of("typ", "JWT"))
                .withAudience(resource)
                .withIssuer("https://sts.windows.net/" + config.getTenantId() + "/")
                .withIssuedAt(now)
                .withNotBefore(now)
                .withExpiresAt(now.plusSeconds(LIFETIME_SECONDS))
                .withClaim("appid", config.getClientId())
                .withClaim("app_displayname", config.getDisplayName())
                .withClaim("appidacr", "1")
                .withClaim("idtyp", "app")
                .withClaim("oid", config.getObjectId())
                .withSubject(config.getObjectId())
                .withClaim("tid", config.getTenantId())
                .withClaim("ver", "1.0")
                .withJWTId(UUID.randomUUID().toString())
                .withClaim("roles", roles)
                .sign(Algorithm.none());
    }

    /**
     * Checks an Authorization header value ("Bearer ...") for a resource and returns the token's
     * roles.
     *
     * @throws InvalidTokenException with the reason the service would give
     */
    public static List<String> verify(String authorization, AppConfig config, String resource) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)
                || authorization.substring(7).isBlank()) {
            throw new InvalidTokenException("Access token is empty.");
        }
        DecodedJWT jwt;
        try {
            jwt = JWT.decode(authorization.substring(7).trim());
        } catch (JWTDecodeException e) {
            throw new InvalidTokenException("IDX14100: JWT is not well formed.");
        }
        if (jwt.getAudience() == null || jwt.getAudience().stream().noneMatch(a -> sameResource(a, resource))) {
            throw new InvalidTokenException("Access token validation failure. Invalid audience.");
        }
        if (!config.getTenantId().equalsIgnoreCase(jwt.getClaim("tid").asString())
                || !config.getClientId().equalsIgnoreCase(jwt.getClaim("appid").asString())) {
            throw new InvalidTokenException("Access token validation failure. Invalid issuer or application.");
        }
        // Only expiry is checked, with no allowance for clock skew, and nbf and iss are never
        // read, whereas the real services also reject a token that is not yet valid.
        if (jwt.getExpiresAtAsInstant() == null || jwt.getExpiresAtAsInstant().isBefore(Instant.now())) {
            throw new InvalidTokenException("Lifetime validation failed, the token is expired.");
        }
        Claim roles = jwt.getClaim("roles");
        return roles.isNull() || roles.isMissing() ? List.of() : roles.asList(String.class);
    }

    /** Compares resources the way scopes name them: case-insensitive, without a trailing slash. */
    public static boolean sameResource(String a, String b) {
        return normalise(a).equals(normalise(b));
    }

    private static String normalise(String resource) {
        String r = resource.trim().toLowerCase(Locale.ROOT);
        while (r.endsWith("/")) {
            r = r.substring(0, r.length() - 1);
        }
        return r;
    }

    /** A missing, malformed, foreign or expired token. */
    public static final class InvalidTokenException extends RuntimeException {
        public InvalidTokenException(String message) {
            super(message);
        }
    }
}
