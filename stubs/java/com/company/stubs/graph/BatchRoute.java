// Stand-in for MS Graph JSON batching: POST /{version}/$batch.
package com.company.stubs.graph;

import com.company.stubs.mailbox.MailStore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs each entry of {"requests":[{id, method, url, headers, body, dependsOn}]} through the same
 * routes as a direct call, with the batch's API version and token, and answers
 * {"responses":[{id, status, headers, body}]}. An entry runs after those it depends on; when one of
 * them failed it gets 424, as in Graph. At most 20 entries.
 */
final class BatchRoute {

    private static final int MAX_REQUESTS = 20;

    private final GraphRouter router;

    BatchRoute(GraphRouter router) {
        this.router = router;
    }

    GraphResponse handle(GraphRequest outer) {
        if (!outer.is("POST")) {
            throw GraphException.methodNotAllowed();
        }
        JsonNode requests = outer.json().path("requests");
        if (!requests.isArray() || requests.isEmpty()) {
            throw new GraphException(400, "BadRequest", "Invalid batch payload format.");
        }
        if (requests.size() > MAX_REQUESTS) {
            throw new GraphException(400, "BadRequest", "Unable to handle more than 20 requests in a batch.");
        }
        List<JsonNode> pending = new ArrayList<>();
        requests.forEach(pending::add);
        Map<String, Integer> statusById = new HashMap<>();
        ObjectNode out = MailStore.JSON.createObjectNode();
        ArrayNode responses = out.putArray("responses");
        // Entries run one at a time, in array order once their dependencies have answered, and the
        // responses follow that order, whereas Graph may run independent entries in parallel and
        // list their responses in any order.
        while (!pending.isEmpty()) {
            JsonNode next = null;
            for (JsonNode candidate : pending) {
                if (dependencies(candidate).stream().allMatch(statusById::containsKey)) {
                    next = candidate;
                    break;
                }
            }
            if (next == null) {
                throw new GraphException(400, "BadRequest", "A dependsOn names a request that is not in the batch or a cycle.");
            }
            pending.remove(next);
            String id = next.path("id").asText();
            GraphResponse response;
            if (dependencies(next).stream().anyMatch(d -> statusById.get(d) >= 400)) {
                response = GraphResponse.error(424, "FailedDependency", "The request was not run because a request it depends on failed.");
            } else {
                response = router.dispatch(subRequest(outer, next));
            }
            statusById.put(id, response.status);
            responses.add(entry(id, response));
        }
        return GraphResponse.ok(out);
    }

    private static List<String> dependencies(JsonNode request) {
        List<String> ids = new ArrayList<>();
        request.path("dependsOn").forEach(d -> ids.add(d.asText()));
        return ids;
    }

    private static GraphRequest subRequest(GraphRequest outer, JsonNode request) {
        Map<String, String> headers = new LinkedHashMap<>();
        request.path("headers").fields().forEachRemaining(e -> headers.put(e.getKey(), e.getValue().asText()));
        JsonNode body = request.get("body");
        byte[] bytes = null;
        if (body != null && !body.isNull()) {
            // A body without a Content-Type header is read as JSON here, whereas Graph requires
            // that header whenever an entry carries a body.
            String type = headers.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase("Content-Type"))
                    .map(Map.Entry::getValue).findFirst().orElse("application/json");
            if (body.isTextual() && !type.contains("json")) {
                // Graph carries binary entry bodies as base64 text.
                bytes = Base64.getMimeDecoder().decode(body.asText());
            } else {
                bytes = body.isTextual() ? body.asText().getBytes(StandardCharsets.UTF_8) : toBytes(body);
            }
        }
        JsonNode method = request.path("method");
        // A missing method becomes GET here, whereas Graph requires a method in every entry.
        return GraphRequest.relative(method.isTextual() ? method.asText() : "GET", outer.version, request.path("url").asText(""),
                headers, bytes, outer.baseUrl, outer.roles);
    }

    private static ObjectNode entry(String id, GraphResponse response) {
        ObjectNode entry = MailStore.JSON.createObjectNode();
        entry.put("id", id);
        entry.put("status", response.status);
        ObjectNode headers = entry.putObject("headers");
        response.headers.forEach(headers::put);
        if (response.json != null) {
            headers.put("Content-Type", response.contentType);
            entry.set("body", response.json);
        } else if (response.bytes != null && response.bytes.length > 0) {
            headers.put("Content-Type", response.contentType);
            entry.put("body", Base64.getEncoder().encodeToString(response.bytes));
        }
        return entry;
    }

    private static byte[] toBytes(JsonNode node) {
        try {
            return MailStore.JSON.writeValueAsBytes(node);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
