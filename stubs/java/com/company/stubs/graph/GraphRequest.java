// Stand-in for MS Graph: one request, direct or taken out of a $batch, as the routes see it.
package com.company.stubs.graph;

import com.company.stubs.http.Http;
import com.company.stubs.mailbox.MailStore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Method, API version, decoded path segments after the version, query options, headers (lower-case
 * names), body, the address the client used (for links) and the roles of its token.
 */
final class GraphRequest {

    private static final Pattern MAX_PAGE_SIZE = Pattern.compile("odata\\.maxpagesize\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    final String method;
    final String version;
    final List<String> segments;
    final Map<String, String> query;
    final Map<String, String> headers;
    final byte[] body;
    final String baseUrl;
    final List<String> roles;

    GraphRequest(String method, String version, List<String> segments, Map<String, String> query,
                 Map<String, String> headers, byte[] body, String baseUrl, List<String> roles) {
        this.method = method.toUpperCase(Locale.ROOT);
        this.version = version;
        this.segments = segments;
        this.query = query;
        Map<String, String> lower = new LinkedHashMap<>();
        headers.forEach((k, v) -> lower.put(k.toLowerCase(Locale.ROOT), v));
        this.headers = lower;
        this.body = body == null ? new byte[0] : body;
        this.baseUrl = baseUrl;
        this.roles = roles;
    }

    /**
     * Builds a request from a relative URL ("users/x/messages?$top=5", with or without a leading
     * slash or version), as $batch entries carry them.
     */
    static GraphRequest relative(String method, String version, String url, Map<String, String> headers,
                                 byte[] body, String baseUrl, List<String> roles) {
        String path = url;
        String rawQuery = null;
        int q = url.indexOf('?');
        if (q >= 0) {
            path = url.substring(0, q);
            rawQuery = url.substring(q + 1);
        }
        List<String> segments = split(path);
        if (!segments.isEmpty() && (segments.get(0).equals("v1.0") || segments.get(0).equals("beta"))) {
            version = segments.remove(0);
        }
        return new GraphRequest(method, version, segments, Http.parseQuery(rawQuery), headers, body, baseUrl, roles);
    }

    /** Splits a raw path into decoded segments, skipping empty ones. */
    static List<String> split(String rawPath) {
        List<String> segments = new ArrayList<>();
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) {
                segments.add(Http.decodePathSegment(s));
            }
        }
        return segments;
    }

    boolean is(String httpMethod) {
        return method.equals(httpMethod);
    }

    String param(String name) {
        String v = query.get(name);
        if (v == null && name.startsWith("$")) {
            // OData accepts system query options without the dollar as well.
            v = query.get(name.substring(1));
        }
        return v;
    }

    int intParam(String name, int defaultValue) {
        String v = param(name);
        if (v == null || v.isBlank()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw GraphException.badRequest("Invalid value '" + v + "' for query option " + name + ".");
        }
    }

    String header(String name) {
        return headers.get(name.toLowerCase(Locale.ROOT));
    }

    /** Page size asked with Prefer: odata.maxpagesize=N, or 0. */
    int maxPageSize() {
        String prefer = header("Prefer");
        if (prefer != null) {
            Matcher m = MAX_PAGE_SIZE.matcher(prefer);
            if (m.find()) {
                return Integer.parseInt(m.group(1));
            }
        }
        return 0;
    }

    /** The body as a JSON object; 400 when it is not one. */
    ObjectNode json() {
        if (body.length == 0) {
            return MailStore.JSON.createObjectNode();
        }
        try {
            JsonNode n = MailStore.JSON.readTree(body);
            if (n instanceof ObjectNode o) {
                return o;
            }
        } catch (IOException e) {
            // Answered below.
        }
        throw new GraphException(400, "RequestBodyRead", "Invalid JSON in the request body.");
    }

    /**
     * A link to the same resource with other query options: the given values replace or add
     * options, a null value removes one.
     */
    String link(Map<String, String> changes) {
        Map<String, String> params = new LinkedHashMap<>(query);
        changes.forEach((k, v) -> {
            if (v == null) {
                params.remove(k);
            } else {
                params.put(k, v);
            }
        });
        StringBuilder sb = new StringBuilder(baseUrl).append('/').append(version);
        for (String s : segments) {
            sb.append('/').append(Http.encodePathSegment(s));
        }
        String sep = "?";
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sep).append(Http.encodeQueryValue(e.getKey())).append('=').append(Http.encodeQueryValue(e.getValue()));
            sep = "&";
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return method + " /" + version + "/" + String.join("/", segments) + (query.isEmpty() ? "" : "?" + query);
    }
}
