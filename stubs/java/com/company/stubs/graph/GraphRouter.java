// Stand-in for MS Graph: routes a request (direct or from a $batch) to users, applications or the mailbox.
package com.company.stubs.graph;

import com.company.stubs.mailbox.AppConfig;
import com.company.stubs.mailbox.MailStore;
import com.company.stubs.mailbox.MailUser;
import com.company.stubs.mailbox.MailboxException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Top of the Graph routes: users, users/{id}/licenseDetails, mailboxSettings, translateExchangeIds,
 * applications(appId='...'), $batch, and the mailbox routes. v1.0 and beta are served alike. Each
 * request runs under the store lock; errors become Graph error answers.
 */
final class GraphRouter {

    private static final Logger LOG = LoggerFactory.getLogger(GraphRouter.class);
    private static final Pattern APPLICATION = Pattern.compile("^applications\\(appId='([^']*)'\\)$");
    private static final Pattern REST_ID = Pattern.compile("^[A-Za-z0-9_=-]+$");

    private final MailStore store;
    private final MailboxRoutes mailbox;
    private final BatchRoute batch;

    GraphRouter(MailStore store, UploadSessions uploads) {
        this.store = store;
        this.mailbox = new MailboxRoutes(uploads);
        this.batch = new BatchRoute(this);
    }

    GraphResponse dispatch(GraphRequest r) {
        try {
            if (!r.segments.isEmpty() && r.segments.get(0).equals("$batch") && r.segments.size() == 1) {
                return batch.handle(r);
            }
            return store.locked(() -> route(r));
        } catch (GraphException e) {
            return GraphResponse.error(e.getStatus(), e.getCode(), e.getMessage());
        } catch (MailboxException e) {
            return switch (e.getReason()) {
                case NOT_FOUND -> GraphResponse.error(404, "ErrorItemNotFound", e.getMessage());
                case FOLDER_EXISTS -> GraphResponse.error(409, "ErrorFolderExists", e.getMessage());
                case INVALID -> GraphResponse.error(400, "ErrorInvalidRequest", e.getMessage());
            };
        } catch (RuntimeException e) {
            LOG.warn("Graph stand-in failed on {}", r, e);
            return GraphResponse.error(500, "InternalServerError", String.valueOf(e));
        }
    }

    private GraphResponse route(GraphRequest r) {
        List<String> s = r.segments;
        if (s.isEmpty()) {
            throw GraphException.badRequest("Invalid request.");
        }
        Matcher app = APPLICATION.matcher(s.get(0));
        if (app.matches() && s.size() == 1 && r.is("GET")) {
            return application(app.group(1));
        }
        if (!s.get(0).equals("users")) {
            throw GraphException.noSegment(s.get(0));
        }
        if (s.size() == 1) {
            if (!r.is("GET")) {
                // A POST to the user collection, which creates a user in Graph, is answered with
                // 405 here.
                throw GraphException.methodNotAllowed();
            }
            ObjectNode out = MailStore.JSON.createObjectNode();
            ArrayNode value = out.putArray("value");
            // Every user is returned in one page with no @odata.nextLink, and $select, $filter and
            // $top are ignored, unlike Graph, which pages the user list.
            store.getUsers().forEach(u -> value.add(u.getProfile().deepCopy()));
            return GraphResponse.ok(out);
        }
        MailUser user = store.user(s.get(1));
        if (user == null) {
            throw new GraphException(404, "Request_ResourceNotFound", "Resource '" + s.get(1)
                    + "' does not exist or one of its queried reference-property objects are not present.");
        }
        List<String> rest = s.subList(2, s.size());
        if (rest.isEmpty()) {
            if (!r.is("GET")) {
                throw GraphException.methodNotAllowed();
            }
            // $select is ignored, so the whole stored profile is returned.
            return GraphResponse.ok(user.getProfile().deepCopy());
        }
        switch (rest.get(0)) {
            // The license list is returned for any method and any further path segments, where
            // Graph accepts only GET on this collection.
            case "licenseDetails": {
                ObjectNode out = MailStore.JSON.createObjectNode();
                out.set("value", user.getLicenseDetails().deepCopy());
                return GraphResponse.ok(out);
            }
            case "mailboxSettings":
                // A PATCH is answered with the stored settings unchanged and its body ignored,
                // whereas Graph applies the update.
                MailboxRoutes.requireRole(r, "MailboxSettings");
                requireMailbox(user);
                return GraphResponse.ok(user.getMailboxSettings().deepCopy());
            case "translateExchangeIds":
                if (!r.is("POST")) {
                    throw GraphException.methodNotAllowed();
                }
                return translateIds(r.json());
            default:
                requireMailbox(user);
                return mailbox.route(r, user, rest);
        }
    }

    private static void requireMailbox(MailUser user) {
        if (user.getMailbox() == null) {
            throw new GraphException(404, "MailboxNotEnabledForRESTAPI",
                    "The mailbox is either inactive, soft-deleted, or is hosted on-premise.");
        }
    }

    private GraphResponse application(String appId) {
        AppConfig config = store.getConfig();
        if (!appId.equalsIgnoreCase(config.getClientId())) {
            throw new GraphException(404, "Request_ResourceNotFound", "Resource 'applications(appId='" + appId + "')' does not exist.");
        }
        ObjectNode out = MailStore.JSON.createObjectNode();
        out.put("id", config.getObjectId());
        out.put("appId", config.getClientId());
        out.put("displayName", config.getDisplayName());
        // The sign-in audience and publisher domain are fixed values rather than the registered
        // application's own settings.
        out.put("signInAudience", "AzureADMyOrg");
        out.put("publisherDomain", "stand-in.local");
        return GraphResponse.ok(out);
    }

    /**
     * Id translation between the forms Exchange knows. Ids here are immutable already, so the REST
     * and immutable REST forms are the same; the EWS form swaps '-' and '_' for '/' and '+', and the
     * entry-id forms are the id's bytes in URL-safe base64.
     */
    private static GraphResponse translateIds(ObjectNode body) {
        String source = body.path("sourceIdType").asText("");
        String target = body.path("targetIdType").asText("");
        ObjectNode out = MailStore.JSON.createObjectNode();
        ArrayNode value = out.putArray("value");
        for (JsonNode input : body.path("inputIds")) {
            String sourceId = input.asText();
            String restId = toRestId(sourceId, source);
            ObjectNode entry = value.addObject();
            entry.put("sourceId", sourceId);
            if (restId == null || !REST_ID.matcher(restId).matches() || fromRestId(restId, target) == null) {
                ObjectNode error = entry.putObject("errorDetails");
                error.put("code", "ErrorInvalidIdMalformed");
                error.put("message", "Id is malformed.");
            } else {
                entry.put("targetId", fromRestId(restId, target));
            }
        }
        return GraphResponse.ok(out);
    }

    private static String toRestId(String id, String type) {
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "restid", "restimmutableentryid" -> id;
            case "ewsid" -> id.replace('/', '-').replace('+', '_');
            case "entryid", "immutableentryid" -> {
                try {
                    yield new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    yield null;
                }
            }
            default -> null;
        };
    }

    private static String fromRestId(String restId, String type) {
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "restid", "restimmutableentryid" -> restId;
            case "ewsid" -> restId.replace('-', '/').replace('_', '+');
            case "entryid", "immutableentryid" -> Base64.getUrlEncoder().withoutPadding().encodeToString(restId.getBytes(StandardCharsets.UTF_8));
            default -> null;
        };
    }
}
