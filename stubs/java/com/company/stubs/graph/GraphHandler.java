// Stand-in for MS Graph (graph.microsoft.com): the HTTP front-end for /v1.0/... and /beta/... and upload URLs.
package com.company.stubs.graph;

import com.company.stubs.http.Http;
import com.company.stubs.mailbox.AppConfig;
import com.company.stubs.mailbox.MailStore;
import com.company.stubs.token.Tokens;
import com.sun.net.httpserver.HttpExchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Reads an HTTP request to /v1.0/... or /beta/..., checks the bearer token (Graph audience, tenant,
 * application, expiry; the routes check roles) and sends the routed answer with Graph's
 * request-id headers. Upload URLs (pre-authenticated) go to the upload sessions.
 */
public final class GraphHandler {

    private static final Logger LOG = LoggerFactory.getLogger(GraphHandler.class);

    private final MailStore store;
    private final UploadSessions uploads;
    private final GraphRouter router;

    public GraphHandler(MailStore store) {
        this.store = store;
        this.uploads = new UploadSessions(store);
        this.router = new GraphRouter(store, uploads);
    }

    /** Whether a path is one this front-end serves. */
    public static boolean serves(String rawPath) {
        return rawPath.startsWith("/v1.0/") || rawPath.startsWith("/beta/") || rawPath.startsWith(UploadSessions.PREFIX);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String rawPath = exchange.getRequestURI().getRawPath();
        if (rawPath.startsWith(UploadSessions.PREFIX)) {
            uploads.handle(exchange);
            return;
        }
        List<String> segments = GraphRequest.split(rawPath);
        String version = segments.remove(0);
        Map<String, String> headers = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, String.join(",", v)));
        byte[] body = Http.readBody(exchange);

        GraphResponse response;
        AppConfig config = store.getConfig();
        try {
            List<String> roles = Tokens.verify(exchange.getRequestHeaders().getFirst("Authorization"), config, config.getGraphResource());
            GraphRequest request = new GraphRequest(exchange.getRequestMethod(), version, segments,
                    Http.parseQuery(exchange.getRequestURI().getRawQuery()), headers, body, Http.baseUrl(exchange), roles);
            response = router.dispatch(request);
            LOG.debug("{} -> {}", request, response.status);
        } catch (Tokens.InvalidTokenException e) {
            response = GraphResponse.error(401, "InvalidAuthenticationToken", e.getMessage())
                    .header("WWW-Authenticate", "Bearer realm=\"\", authorization_uri=\"https://login.microsoftonline.com/common/oauth2/authorize\"");
        }
        String clientRequestId = exchange.getRequestHeaders().getFirst("client-request-id");
        // A fresh request-id is drawn here for every answer, so for an error it differs from the
        // request-id inside the error body, whereas Graph repeats the same ids in both places.
        response.header("request-id", UUID.randomUUID().toString());
        response.header("client-request-id", clientRequestId == null ? UUID.randomUUID().toString() : clientRequestId);
        if (response.json != null) {
            response.header("OData-Version", "4.0");
        }
        Http.send(exchange, response.status, response.contentType, response.body(), response.headers);
    }
}
