// Stand-in for MS Graph: one answer, sent directly or packed into a $batch response.
package com.company.stubs.graph;

import com.company.stubs.mailbox.MailStore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Status, headers and either a JSON body or raw bytes.
 */
final class GraphResponse {

    static final String JSON_TYPE = "application/json;odata.metadata=minimal;odata.streaming=true;IEEE754Compatible=false;charset=utf-8";

    final int status;
    final JsonNode json;
    final byte[] bytes;
    final String contentType;
    final Map<String, String> headers = new LinkedHashMap<>();

    private GraphResponse(int status, JsonNode json, byte[] bytes, String contentType) {
        this.status = status;
        this.json = json;
        this.bytes = bytes;
        this.contentType = contentType;
    }

    static GraphResponse json(int status, JsonNode body) {
        return new GraphResponse(status, body, null, JSON_TYPE);
    }

    static GraphResponse ok(JsonNode body) {
        return json(200, body);
    }

    static GraphResponse bytes(int status, String contentType, byte[] body) {
        return new GraphResponse(status, null, body, contentType);
    }

    static GraphResponse noContent() {
        return new GraphResponse(204, null, null, null);
    }

    static GraphResponse error(int status, String code, String message) {
        ObjectNode body = MailStore.JSON.createObjectNode();
        ObjectNode error = body.putObject("error");
        error.put("code", code);
        error.put("message", message);
        ObjectNode inner = error.putObject("innerError");
        inner.put("date", Instant.now().toString());
        // Both ids in innerError are new random values, not the request-id and client-request-id
        // sent in the answer's headers, which Graph repeats here.
        inner.put("request-id", UUID.randomUUID().toString());
        inner.put("client-request-id", UUID.randomUUID().toString());
        return json(status, body);
    }

    GraphResponse header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** Body bytes as sent on the wire. */
    byte[] body() {
        if (json != null) {
            try {
                return MailStore.JSON.writeValueAsBytes(json);
            } catch (JsonProcessingException e) {
                throw new IllegalStateException(e);
            }
        }
        return bytes;
    }
}
