// Stand-in for the Microsoft identity platform token endpoint: POST /{tenant}/oauth2/v2.0/token.
package com.company.stubs.token;

import com.auth0.jwt.JWT;
import com.company.stubs.http.Http;
import com.company.stubs.mailbox.AppConfig;
import com.company.stubs.mailbox.MailStore;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The client credentials grant: it checks tenant, client id and secret (or a client assertion)
 * against the application registration and answers a token whose roles are the permissions granted
 * for the requested resource, Graph or EWS. Failures use the service's error body.
 */
public final class TokenEndpoint {

    /** Paths this endpoint serves; group 1 is the tenant. */
    public static final Pattern PATH = Pattern.compile("^/([^/]+)/oauth2/v2\\.0/token/?$");

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    private final MailStore store;

    public TokenEndpoint(MailStore store) {
        this.store = store;
    }

    public void handle(HttpExchange exchange) throws IOException {
        Matcher m = PATH.matcher(exchange.getRequestURI().getRawPath());
        String tenant = m.matches() ? Http.decodePathSegment(m.group(1)) : "";
        AppConfig config = store.getConfig();
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            error(exchange, 400, "invalid_request", 900561, "The endpoint only accepts POST requests.");
            return;
        }
        Map<String, String> form = Http.parseQuery(new String(Http.readBody(exchange), StandardCharsets.UTF_8));
        String clientId = form.getOrDefault("client_id", "");
        // Only the exact tenant id is matched here, unlike the Microsoft identity platform, which
        // also accepts a verified domain name of the tenant in this path segment.
        if (!tenant.equalsIgnoreCase(config.getTenantId())) {
            error(exchange, 400, "invalid_request", 90002, "Tenant '" + tenant + "' not found. Check to make sure you have the correct tenant ID and are signing into the correct cloud.");
            return;
        }
        // Every other grant type is refused here, unlike the real endpoint, which also serves
        // grants such as authorization_code and refresh_token.
        if (!"client_credentials".equals(form.get("grant_type"))) {
            error(exchange, 400, "unsupported_grant_type", 70003, "The app requested an unsupported grant type '" + form.get("grant_type") + "'.");
            return;
        }
        if (!clientId.equalsIgnoreCase(config.getClientId())) {
            error(exchange, 400, "unauthorized_client", 700016, "Application with identifier '" + clientId + "' was not found in the directory '" + tenant + "'.");
            return;
        }
        String secret = form.get("client_secret");
        String assertion = form.get("client_assertion");
        if (secret != null) {
            if (!secret.equals(config.getClientSecret())) {
                error(exchange, 401, "invalid_client", 7000215, "Invalid client secret provided. Ensure the secret being sent in the request is the client secret value, not the client secret ID, for a secret added to app '" + clientId + "'.");
                return;
            }
        } else if (assertion != null) {
            // The stand-in has no certificate store: an assertion issued by the client itself is taken.
            String issuer = null;
            try {
                issuer = JWT.decode(assertion).getIssuer();
            } catch (RuntimeException e) {
                // Falls through to the refusal below.
            }
            if (!clientId.equalsIgnoreCase(issuer)) {
                error(exchange, 401, "invalid_client", 700027, "Client assertion failed signature validation.");
                return;
            }
        } else {
            error(exchange, 401, "invalid_client", 7000216, "'client_assertion', 'client_secret' or 'request' is required for the 'client_credentials' grant type.");
            return;
        }

        String resource = resourceOf(form.getOrDefault("scope", ""));
        List<String> roles;
        if (resource != null && Tokens.sameResource(resource, config.getGraphResource())) {
            roles = config.getGraphRoles();
        } else if (resource != null && Tokens.sameResource(resource, config.getEwsResource())) {
            roles = config.getEwsRoles();
        } else {
            error(exchange, 400, "invalid_scope", 1002012, "The provided value for scope " + form.get("scope") + " is not valid. Client credential flows must have a scope value with /.default suffixed to the resource identifier (application ID URI).");
            return;
        }
        ObjectNode body = MailStore.JSON.createObjectNode();
        body.put("token_type", "Bearer");
        body.put("expires_in", Tokens.LIFETIME_SECONDS);
        body.put("ext_expires_in", Tokens.LIFETIME_SECONDS);
        // The real service signs access tokens with RS256, while this stub's token carries no
        // signature at all.
        body.put("access_token", Tokens.issue(config, resource, roles));
        Http.send(exchange, 200, "application/json; charset=utf-8", MailStore.JSON.writeValueAsBytes(body),
                Map.of("Cache-Control", "no-store, no-cache"));
    }

    /** The resource of the first "<resource>/.default" scope, or null. */
    private static String resourceOf(String scope) {
        for (String s : scope.trim().split("\\s+")) {
            if (s.endsWith("/.default")) {
                return s.substring(0, s.length() - "/.default".length());
            }
        }
        return null;
    }

    private static void error(HttpExchange exchange, int status, String error, long code, String description) throws IOException {
        String trace = UUID.randomUUID().toString();
        String correlation = UUID.randomUUID().toString();
        String stamp = STAMP.format(Instant.now());
        ObjectNode body = MailStore.JSON.createObjectNode();
        body.put("error", error);
        body.put("error_description", "AADSTS" + code + ": " + description + " Trace ID: " + trace
                + " Correlation ID: " + correlation + " Timestamp: " + stamp);
        body.putArray("error_codes").add(code);
        body.put("timestamp", stamp);
        body.put("trace_id", trace);
        body.put("correlation_id", correlation);
        body.put("error_uri", "https://login.microsoftonline.com/error?code=" + code);
        Http.send(exchange, status, "application/json; charset=utf-8", MailStore.JSON.writeValueAsBytes(body), null);
    }
}
