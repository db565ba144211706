// Stand-in for MS Graph / Outlook upload sessions: createUploadSession and the pre-authenticated upload URL.
package com.company.stubs.graph;

import com.company.stubs.http.Http;
import com.company.stubs.mailbox.ItemJson;
import com.company.stubs.mailbox.MailAttachment;
import com.company.stubs.mailbox.MailItem;
import com.company.stubs.mailbox.MailStore;
import com.company.stubs.mailbox.MailUser;
import com.company.stubs.mailbox.Mailbox;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Large attachments: POST .../attachments/createUploadSession answers an uploadUrl on this server,
 * shaped like the Outlook one (.../users/{u}/messages/{m}/AttachmentSessions/{s}?authtoken=...),
 * which the client PUTs byte ranges to (Content-Range: bytes a-b/total) without a bearer token.
 * The last range adds the file attachment to the item; DELETE on the URL drops the session.
 */
final class UploadSessions {

    /** Path prefix of upload URLs. */
    static final String PREFIX = "/upload/";

    private static final Pattern PATH = Pattern.compile("^/upload/users/([^/]+)/(messages|events)/([^/]+)/AttachmentSessions/([^/?]+)$");
    private static final Pattern RANGE = Pattern.compile("^\\s*bytes\\s+(\\d+)-(\\d+)/(\\d+)\\s*$");

    private final MailStore store;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    UploadSessions(MailStore store) {
        this.store = store;
    }

    /** One upload in progress. */
    private static final class Session {
        final String token = UUID.randomUUID().toString().replace("-", "");
        String userId;
        String itemId;
        String name;
        String contentType;
        boolean inline;
        String contentId;
        byte[] data;
        long next;
        Instant expires;
    }

    /** POST .../{messages|events}/{id}/attachments/createUploadSession. */
    GraphResponse create(GraphRequest r, MailUser user, MailItem item, Family family) {
        ObjectNode body = r.json();
        JsonNode a = body.has("AttachmentItem") ? body.get("AttachmentItem") : body.path("attachmentItem");
        long size = a.path("size").asLong(-1);
        if (!"file".equalsIgnoreCase(a.path("attachmentType").asText("file"))) {
            throw GraphException.badRequest("Only file attachments can be uploaded in a session.");
        }
        // Any size from zero up to Integer.MAX_VALUE is accepted. Graph refuses file attachments
        // larger than 150 MB.
        if (size < 0 || size > Integer.MAX_VALUE || !a.hasNonNull("name")) {
            throw new GraphException(400, "ErrorInvalidRequest", "AttachmentItem needs a name and a valid size.");
        }
        Session s = new Session();
        s.userId = user.getId();
        s.itemId = item.getId();
        s.name = a.get("name").asText();
        s.contentType = a.path("contentType").asText("application/octet-stream");
        s.inline = a.path("isInline").asBoolean(false);
        s.contentId = a.path("contentId").asText(null);
        s.data = new byte[(int) size];
        s.expires = Instant.now().plus(6, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionId, s);

        ObjectNode out = MailStore.JSON.createObjectNode();
        out.put("@odata.context", r.baseUrl + "/" + r.version + "/$metadata#microsoft.graph.uploadSession");
        out.put("uploadUrl", r.baseUrl + PREFIX + "users/" + user.getId() + "/" + family.itemSegment + "/" + item.getId()
                + "/AttachmentSessions/" + sessionId + "?authtoken=" + s.token);
        out.put("expirationDateTime", s.expires.toString());
        out.putArray("nextExpectedRanges").add("0-");
        return GraphResponse.json(201, out);
    }

    /** PUT or DELETE on an upload URL. */
    void handle(HttpExchange exchange) throws IOException {
        Matcher m = PATH.matcher(exchange.getRequestURI().getRawPath());
        Session s = m.matches() ? sessions.get(m.group(4)) : null;
        if (s == null || !s.userId.equals(Http.decodePathSegment(m.group(1))) || !s.itemId.equals(Http.decodePathSegment(m.group(3)))) {
            send(exchange, GraphResponse.error(404, "ErrorItemNotFound", "The upload session was not found."));
            return;
        }
        if (!s.token.equals(Http.parseQuery(exchange.getRequestURI().getRawQuery()).get("authtoken"))) {
            send(exchange, GraphResponse.error(401, "InvalidAuthenticationToken", "The upload URL is not valid."));
            return;
        }
        // s.expires is reported to the client but never compared here, so a session stays open
        // until its last range arrives or a DELETE removes it. The Outlook upload URL stops
        // accepting requests once its expirationDateTime has passed.
        String method = exchange.getRequestMethod();
        if ("DELETE".equalsIgnoreCase(method)) {
            sessions.remove(m.group(4));
            send(exchange, GraphResponse.noContent());
            return;
        }
        if (!"PUT".equalsIgnoreCase(method)) {
            send(exchange, GraphResponse.error(405, "ErrorInvalidRequest", "Use PUT to upload and DELETE to cancel."));
            return;
        }
        byte[] chunk = Http.readBody(exchange);
        String rangeHeader = exchange.getRequestHeaders().getFirst("Content-Range");
        Matcher range = RANGE.matcher(rangeHeader == null ? "" : rangeHeader);
        if (!range.matches()) {
            send(exchange, GraphResponse.error(400, "InvalidContentRange", "The Content-Range header is missing or malformed."));
            return;
        }
        long start = Long.parseLong(range.group(1));
        long end = Long.parseLong(range.group(2));
        long total = Long.parseLong(range.group(3));
        synchronized (s) {
            // The range is checked only against the session size and the body length, with no
            // limit on how many bytes one PUT carries. The Outlook upload URL takes under 4 MB per
            // request.
            if (total != s.data.length || end < start || end >= total || end - start + 1 != chunk.length) {
                send(exchange, GraphResponse.error(400, "InvalidContentRange", "The Content-Range does not match the session or the body."));
                return;
            }
            if (start != s.next) {
                send(exchange, GraphResponse.error(400, "InvalidStart", "The range must start at " + s.next + "."));
                return;
            }
            System.arraycopy(chunk, 0, s.data, (int) start, chunk.length);
            s.next = end + 1;
            if (s.next < total) {
                ObjectNode out = MailStore.JSON.createObjectNode();
                // The Outlook service writes these names in Pascal case and Graph's uploadSession
                // resource in camel case; both are given so either reading finds them.
                out.put("expirationDateTime", s.expires.toString());
                out.putArray("nextExpectedRanges").add(s.next + "-");
                out.put("ExpirationDateTime", s.expires.toString());
                out.putArray("NextExpectedRanges").add(String.valueOf(s.next));
                send(exchange, GraphResponse.ok(out));
                return;
            }
        }
        sessions.remove(m.group(4));
        String attachmentId = store.locked(() -> {
            Mailbox mb = store.mailbox(s.userId);
            MailItem item = mb == null ? null : mb.item(s.itemId);
            if (item == null) {
                return null;
            }
            ObjectNode json = MailStore.JSON.createObjectNode();
            json.put("@odata.type", MailAttachment.Type.FILE.getOdataType());
            json.put("name", s.name);
            json.put("contentType", s.contentType);
            json.put("isInline", s.inline);
            json.put("contentId", s.contentId);
            MailAttachment a = ItemJson.attachment(mb.newId(), json);
            a.setContent(s.data);
            item.getAttachments().add(a);
            mb.touch(item);
            return a.getId();
        });
        if (attachmentId == null) {
            send(exchange, GraphResponse.error(404, "ErrorItemNotFound", "The item of the upload session no longer exists."));
            return;
        }
        GraphResponse created = GraphResponse.bytes(201, null, null);
        created.header("Location", Http.baseUrl(exchange) + "/v1.0/users/" + s.userId + "/" + m.group(2) + "/" + s.itemId
                + "/attachments/" + attachmentId);
        send(exchange, created);
    }

    private static void send(HttpExchange exchange, GraphResponse response) throws IOException {
        Http.send(exchange, response.status, response.contentType, response.body(), response.headers);
    }
}
