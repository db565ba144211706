// Stand-in for MS Graph: renders mailbox folders, items and attachments as Graph JSON resources.
package com.company.stubs.graph;

import com.company.stubs.mailbox.ExtendedProperty;
import com.company.stubs.mailbox.ItemKind;
import com.company.stubs.mailbox.MailAttachment;
import com.company.stubs.mailbox.MailFolder;
import com.company.stubs.mailbox.MailItem;
import com.company.stubs.mailbox.MailStore;
import com.company.stubs.mailbox.MailUser;
import com.company.stubs.mailbox.Mailbox;
import com.company.stubs.mailbox.Tombstone;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Graph's JSON for mailbox resources. Items start from the property defaults Graph shows for an
 * item that never set them, then the stored properties, then what the model owns and computes:
 * id, etag, change key, timestamps, folder, hasAttachments, bodyPreview, and the extended properties
 * and attachments a client asks for with $expand. Contacts are stored in v1.0's shape; /beta answers
 * them in beta's.
 */
final class GraphJson {

    private static final Pattern EXPAND_ID = Pattern.compile("id\\s+eq\\s+'((?:[^']|'')*)'", Pattern.CASE_INSENSITIVE);

    private static final ObjectNode MESSAGE_DEFAULTS = parse("""
            {"categories":[],"importance":"normal","isRead":true,"isDraft":false,
             "isDeliveryReceiptRequested":false,"isReadReceiptRequested":false,"inferenceClassification":"focused",
             "body":{"contentType":"text","content":""},"toRecipients":[],"ccRecipients":[],"bccRecipients":[],
             "replyTo":[],"flag":{"flagStatus":"notFlagged"}}""");
    private static final ObjectNode CONTACT_DEFAULTS = parse("""
            {"categories":[],"fileAs":"","emailAddresses":[],"businessPhones":[],"homePhones":[],
             "imAddresses":[],"children":[],"homeAddress":{},"businessAddress":{},"otherAddress":{}}""");
    private static final ObjectNode EVENT_DEFAULTS = parse("""
            {"categories":[],"importance":"normal","sensitivity":"normal","showAs":"busy","type":"singleInstance",
             "isAllDay":false,"isCancelled":false,"isOrganizer":true,"isDraft":false,"isReminderOn":true,
             "reminderMinutesBeforeStart":15,"responseRequested":true,"hideAttendees":false,
             "allowNewTimeProposals":true,"isOnlineMeeting":false,"onlineMeetingProvider":"unknown",
             "onlineMeetingUrl":null,"onlineMeeting":null,"seriesMasterId":null,"recurrence":null,"transactionId":null,
             "responseStatus":{"response":"organizer","time":"0001-01-01T00:00:00Z"},
             "body":{"contentType":"text","content":""},"location":{"displayName":"","locationType":"default"},
             "locations":[],"attendees":[]}""");

    private GraphJson() {
    }

    private static ObjectNode parse(String json) {
        try {
            return (ObjectNode) MailStore.JSON.readTree(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---------------------------------------------------------------- folders

    static ObjectNode folder(GraphRequest r, MailUser user, MailFolder f, Family family) {
        Mailbox mb = user.getMailbox();
        ObjectNode out = MailStore.JSON.createObjectNode();
        out.put("id", f.getId());
        long count = mb.items(f.getId(), null).size();
        switch (family) {
            case CALENDAR -> {
                boolean isDefault = "calendar".equals(f.getWellKnownName());
                out.put("@odata.etag", etag(f.getChangeKey()));
                out.put("name", f.getDisplayName());
                // The colour, hexColor and the share, edit and private-item flags are fixed values
                // here, whereas Graph reports each calendar's own settings.
                out.put("color", "auto");
                out.put("hexColor", "");
                out.put("isDefaultCalendar", isDefault);
                out.put("changeKey", f.getChangeKey());
                out.put("canShare", true);
                out.put("canViewPrivateItems", true);
                out.put("canEdit", true);
                out.put("isRemovable", !isDefault);
                out.put("isTallyingResponses", true);
                // Teams is always the only online-meeting provider here, whatever the tenant
                // allows; Graph lists the providers the calendar actually supports.
                out.putArray("allowedOnlineMeetingProviders").add("teamsForBusiness");
                out.put("defaultOnlineMeetingProvider", "teamsForBusiness");
                ObjectNode owner = out.putObject("owner");
                owner.put("name", user.getDisplayName());
                owner.put("address", user.getMail());
            }
            case CONTACT -> {
                out.put("displayName", f.getDisplayName());
                out.put("parentFolderId", f.getParentId());
                out.put("wellKnownName", f.getWellKnownName());
                out.put("childFolderCount", mb.children(f.getId()).stream().filter(family::holds).count());
            }
            case MAIL -> {
                out.put("displayName", f.getDisplayName());
                out.put("parentFolderId", f.getParentId());
                out.put("childFolderCount", mb.children(f.getId()).stream().filter(family::holds).count());
                out.put("unreadItemCount", mb.items(f.getId(), ItemKind.MESSAGE).stream().filter(i -> !i.flag("isRead", true)).count());
                out.put("totalItemCount", count);
                out.put("sizeInBytes", folderSize(mb, f));
                out.put("isHidden", f.isHidden());
                out.put("wellKnownName", f.getWellKnownName());
            }
        }
        List<String> ids = expandedPropertyIds(r);
        if (ids != null) {
            ArrayNode props = out.putArray("singleValueExtendedProperties");
            for (String id : ids) {
                String canonical = ExtendedProperty.canonicalId(id);
                long tag = ExtendedProperty.tagOf(canonical);
                // Only the content-count and message-size tags are answered for folders. Any other
                // id asked for is left out, so a folder never shows a stored extended property
                // here. An $expand without a filter gives an empty list.
                if (tag == ExtendedProperty.TAG_CONTENT_COUNT) {
                    addProperty(props, canonical, String.valueOf(count));
                } else if (tag == ExtendedProperty.TAG_MESSAGE_SIZE) {
                    addProperty(props, canonical, String.valueOf(folderSize(mb, f)));
                }
            }
        }
        return out;
    }

    private static long folderSize(Mailbox mb, MailFolder f) {
        long size = 0;
        for (MailItem item : mb.items(f.getId(), null)) {
            size += item.size();
        }
        return size;
    }

    // ---------------------------------------------------------------- items

    static ObjectNode item(GraphRequest r, MailUser user, MailItem item) {
        ObjectNode out = MailStore.JSON.createObjectNode();
        // No @odata.type: Graph names the type only of an item whose type is not its collection's
        // (an event message among messages), and the model keeps none of those.
        out.put("@odata.etag", etag(item.getChangeKey()));
        out.put("id", item.getId());
        out.put("createdDateTime", item.getCreated().toString());
        out.put("lastModifiedDateTime", item.getLastModified().toString());
        out.put("changeKey", item.getChangeKey());
        ObjectNode defaults = switch (item.getKind()) {
            case MESSAGE -> MESSAGE_DEFAULTS;
            case EVENT -> EVENT_DEFAULTS;
            default -> CONTACT_DEFAULTS;
        };
        out.setAll(defaults.deepCopy());
        out.setAll(item.getProps().deepCopy());
        out.put("parentFolderId", item.getFolderId());
        if (item.getKind() == ItemKind.MESSAGE || item.getKind() == ItemKind.EVENT) {
            out.put("hasAttachments", item.hasAttachments());
            out.put("bodyPreview", preview(item));
            out.put("webLink", "https://outlook.office365.com/owa/?ItemID=" + item.getId() + "&exvsurl=1&viewmodel=ReadMessageItem");
        }
        if (item.getKind() == ItemKind.CONTACT && "beta".equals(r.version)) {
            betaContact(out);
        }
        if (item.getKind() == ItemKind.MESSAGE && !out.hasNonNull("sender") && out.hasNonNull("from")) {
            out.set("sender", out.get("from").deepCopy());
        }
        if (item.getKind() == ItemKind.EVENT) {
            if (!out.hasNonNull("organizer")) {
                ObjectNode email = out.putObject("organizer").putObject("emailAddress");
                email.put("name", user.getDisplayName());
                email.put("address", user.getMail());
            }
            if (!out.hasNonNull("originalStartTimeZone")) {
                out.put("originalStartTimeZone", out.path("start").path("timeZone").asText("UTC"));
            }
            if (!out.hasNonNull("originalEndTimeZone")) {
                out.put("originalEndTimeZone", out.path("end").path("timeZone").asText("UTC"));
            }
        }
        List<String> ids = expandedPropertyIds(r);
        if (ids != null) {
            ArrayNode props = out.putArray("singleValueExtendedProperties");
            if (ids.isEmpty()) {
                item.getExtendedProperties().values().forEach(p -> addProperty(props, p.id(), p.value()));
            }
            for (String id : ids) {
                String value = propertyValue(item, id);
                if (value != null) {
                    addProperty(props, ExtendedProperty.canonicalId(id), value);
                }
            }
        }
        String expand = r.param("$expand");
        if (expand != null && expand.toLowerCase(Locale.ROOT).contains("attachments")) {
            ArrayNode attachments = out.putArray("attachments");
            item.getAttachments().forEach(a -> attachments.add(attachment(a, true)));
        }
        return out;
    }

    /**
     * Beta's contact: typed lists (phones, postalAddresses, websites) in place of v1.0's
     * businessPhones, homePhones, mobilePhone, home/business/otherAddress and businessHomePage,
     * which beta does not have. Lists a contact was stored with (a beta create) are kept.
     */
    private static void betaContact(ObjectNode out) {
        ArrayNode phones = out.path("phones").isArray() ? (ArrayNode) out.get("phones") : out.putArray("phones");
        out.path("businessPhones").forEach(n -> phones.addObject().put("type", "business").put("number", n.asText()));
        out.path("homePhones").forEach(n -> phones.addObject().put("type", "home").put("number", n.asText()));
        if (!out.path("mobilePhone").asText("").isEmpty()) {
            phones.addObject().put("type", "mobile").put("number", out.get("mobilePhone").asText());
        }
        ArrayNode addresses = out.path("postalAddresses").isArray() ? (ArrayNode) out.get("postalAddresses") : out.putArray("postalAddresses");
        for (String type : List.of("home", "business", "other")) {
            JsonNode address = out.path(type + "Address");
            if (address.isObject() && !address.isEmpty()) {
                addresses.addObject().put("type", type).setAll((ObjectNode) address.deepCopy());
            }
        }
        ArrayNode websites = out.path("websites").isArray() ? (ArrayNode) out.get("websites") : out.putArray("websites");
        if (!out.path("businessHomePage").asText("").isEmpty()) {
            websites.addObject().put("type", "work").put("address", out.get("businessHomePage").asText());
        }
        out.remove(List.of("businessPhones", "homePhones", "mobilePhone", "homeAddress", "businessAddress", "otherAddress", "businessHomePage"));
    }

    /** Computed MAPI properties first (size, flags), then the stored ones. */
    private static String propertyValue(MailItem item, String id) {
        long tag = ExtendedProperty.tagOf(id);
        if (tag == ExtendedProperty.TAG_MESSAGE_SIZE) {
            return String.valueOf(item.size());
        }
        if (tag == ExtendedProperty.TAG_MESSAGE_FLAGS && item.getKind() == ItemKind.MESSAGE) {
            // Only the read (1), unsent (8) and has-attachment (0x10) bits are computed, and
            // Exchange's other bits of this property stay clear. For example, a read draft with an
            // attachment gives 1 | 8 | 0x10 = 25, and an unread message without attachments gives
            // 0.
            int flags = (item.flag("isRead", true) ? 1 : 0) | (item.flag("isDraft", false) ? 8 : 0) | (item.hasAttachments() ? 0x10 : 0);
            return String.valueOf(flags);
        }
        ExtendedProperty stored = item.getExtendedProperty(id);
        return stored == null ? null : stored.value();
    }

    /** A removal record in a delta answer. */
    static ObjectNode removed(Tombstone t) {
        ObjectNode out = MailStore.JSON.createObjectNode();
        Family family = Family.ofKind(t.kind());
        out.put("@odata.type", family == null ? "#microsoft.graph.outlookItem" : family.odataType);
        out.put("id", t.itemId());
        out.putObject("@removed").put("reason", "deleted");
        return out;
    }

    // ---------------------------------------------------------------- attachments

    static ObjectNode attachment(MailAttachment a, boolean withContent) {
        ObjectNode out = MailStore.JSON.createObjectNode();
        out.put("@odata.type", a.getType().getOdataType());
        if (a.getType() == MailAttachment.Type.FILE) {
            out.put("@odata.mediaContentType", a.getContentType());
        }
        out.put("id", a.getId());
        out.put("lastModifiedDateTime", a.getLastModified().toString());
        out.put("name", a.getName());
        out.put("contentType", a.getContentType());
        out.put("size", a.size());
        out.put("isInline", a.isInline());
        switch (a.getType()) {
            case FILE -> {
                out.put("contentId", a.getContentId());
                out.put("contentLocation", a.getContentLocation());
                if (withContent) {
                    out.put("contentBytes", Base64.getEncoder().encodeToString(a.getContent()));
                }
            }
            case ITEM -> {
                if (withContent && a.getItem() != null) {
                    out.set("item", a.getItem().deepCopy());
                }
            }
            case REFERENCE -> {
                if (a.getReference() != null) {
                    out.setAll(a.getReference().deepCopy());
                }
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers

    static String etag(String changeKey) {
        return "W/\"" + changeKey + "\"";
    }

    /**
     * Ids asked with $expand=singleValueExtendedProperties($filter=id eq '...' or ...): null when
     * not asked, empty when asked without a filter.
     */
    static List<String> expandedPropertyIds(GraphRequest r) {
        String expand = r.param("$expand");
        if (expand == null || !expand.toLowerCase(Locale.ROOT).contains("singlevalueextendedproperties")) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        Matcher m = EXPAND_ID.matcher(expand);
        while (m.find()) {
            ids.add(m.group(1).replace("''", "'"));
        }
        return ids;
    }

    private static void addProperty(ArrayNode props, String id, String value) {
        ObjectNode p = props.addObject();
        p.put("id", id);
        p.put("value", value);
    }

    /** Graph's bodyPreview: the body as plain text, at most 255 characters. */
    private static String preview(MailItem item) {
        String text = item.getBodyContent();
        if (item.isHtmlBody()) {
            // Only &nbsp;, &lt;, &gt; and &amp; are decoded, so any other HTML entity stays in the
            // preview as written, unlike Graph's plain-text preview.
            text = text.replaceAll("(?is)<(style|script|head)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]+>", " ")
                    .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        }
        text = text.replaceAll("\\s+", " ").trim();
        return text.length() > 255 ? text.substring(0, 255) : text;
    }
}
