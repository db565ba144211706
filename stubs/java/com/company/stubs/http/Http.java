// Stand-in plumbing: small HTTP helpers shared by the stand-in front-ends (token, Graph, EWS).
package com.company.stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reading requests and writing answers with the JDK HTTP server, and the URL coding rules the
 * stand-ins follow.
 */
public final class Http {

    private Http() {
    }

    /** The whole request body. */
    public static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /**
     * Parses a query string or urlencoded form; the first value of a repeated name wins. '+' is read
     * as a space, as in forms; Graph ids never contain '+'.
     */
    public static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            result.putIfAbsent(name, value);
        }
        return result;
    }

    /** Decodes a query name or value. */
    public static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // A stray '%' is kept as written rather than failing the request.
            return text;
        }
    }

    /** Decodes a path segment: percent escapes only, '+' stays a plus. */
    public static String decodePathSegment(String segment) {
        return decode(segment.replace("+", "%2B"));
    }

    /**
     * Encodes a query value for links the stand-ins hand out, escaping only what a query cannot
     * carry, so that a client may follow the link as it is or decode and re-encode it.
     */
    public static String encodeQueryValue(String value) {
        StringBuilder sb = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            boolean plain = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-._~$,:@/()'!*;".indexOf(c) >= 0;
            if (plain) {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    /** Encodes a path segment of a link. */
    public static String encodePathSegment(String segment) {
        return encodeQueryValue(segment).replace("/", "%2F");
    }

    /** Sends an answer; a null or empty body is sent without content. */
    public static void send(HttpExchange exchange, int status, String contentType, byte[] body,
                            Map<String, String> headers) throws IOException {
        if (contentType != null && body != null && body.length > 0) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (headers != null) {
            headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        }
        boolean empty = body == null || body.length == 0;
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** Base address the client used to reach the server, e.g. http://127.0.0.1:18765. */
    public static String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host;
    }
}
