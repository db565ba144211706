// Stand-in for Exchange Online: turns Graph-shaped item JSON (data file, client creates) into mailbox items.
package com.company.stubs.mailbox;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads items and attachments written in Graph's JSON shape. The data file and the Graph front-end
 * both use it, so an item looks the same whether it was loaded or created by a client.
 */
public final class ItemJson {

    /** Keys the model owns; a client cannot set them. */
    private static final Set<String> OWNED = Set.of("id", "changeKey", "@odata.etag", "@odata.context",
            "createdDateTime", "lastModifiedDateTime", "parentFolderId", "hasAttachments", "bodyPreview",
            "attachments", "singleValueExtendedProperties", "multiValueExtendedProperties", "@removed");

    private ItemJson() {
    }

    /**
     * Adds an item from the data file: its id, folder, timestamps and flags (isDraft, isRead...) are
     * taken as written.
     */
    public static MailItem load(Mailbox mailbox, ItemKind kind, ObjectNode json) {
        String folder = json.path("folder").asText(null);
        String id = json.hasNonNull("id") ? json.get("id").asText() : mailbox.newId();
        Instant created = instant(json.get("createdDateTime"));
        ObjectNode copy = json.deepCopy();
        copy.remove("folder");
        MailItem item = mailbox.addItem(id, folder, kind, cleanProps(copy), created == null ? Instant.now() : created);
        fill(mailbox, item, json);
        return item;
    }

    /**
     * Adds an item a client creates (Graph POST, EWS CreateItem). For messages the MAPI properties a
     * client may send decide, as in Exchange, whether it is a draft (PidTagMessageFlags without the
     * unsent bit makes a sent message; without the property it is a draft) and its sent and received
     * times.
     */
    public static MailItem create(Mailbox mailbox, String folderId, ItemKind kind, ObjectNode json) {
        ObjectNode props = cleanProps(json.deepCopy());
        MailItem item = mailbox.createItem(folderId, kind, props);
        fill(mailbox, item, json);
        if (kind == ItemKind.MESSAGE) {
            ExtendedProperty flags = tagged(item, ExtendedProperty.TAG_MESSAGE_FLAGS);
            int value = flags == null ? 8 : parseInt(flags.value());
            props.put("isDraft", (value & 8) != 0);
            if (flags != null) {
                props.put("isRead", (value & 1) != 0);
            }
            ExtendedProperty sent = tagged(item, ExtendedProperty.TAG_SUBMIT_TIME);
            ExtendedProperty received = tagged(item, ExtendedProperty.TAG_DELIVERY_TIME);
            String now = item.getCreated().toString();
            props.put("sentDateTime", sent != null ? isoOrSame(sent.value()) : now);
            props.put("receivedDateTime", received != null ? isoOrSame(received.value()) : now);
        }
        mailbox.touch(item);
        return item;
    }

    /**
     * Applies a client's partial update (Graph PATCH): properties present are replaced, null ones
     * removed, extended properties merged.
     */
    public static void update(Mailbox mailbox, MailItem item, ObjectNode json) {
        ObjectNode changes = json.deepCopy();
        List<String> toRemove = new ArrayList<>();
        changes.fields().forEachRemaining(e -> {
            if (e.getValue().isNull()) {
                toRemove.add(e.getKey());
            }
        });
        toRemove.forEach(k -> item.getProps().remove(k));
        cleanProps(changes);
        item.getProps().setAll(changes);
        readExtendedProperties(item, json);
        mailbox.touch(item);
    }

    /** Reads one attachment in Graph's JSON shape (POST .../attachments, data file). */
    public static MailAttachment attachment(String id, JsonNode json) {
        MailAttachment.Type type = MailAttachment.Type.fromOdataType(json.path("@odata.type").asText(""));
        MailAttachment a = new MailAttachment(id, type);
        a.setName(json.path("name").asText(null));
        a.setContentType(json.path("contentType").asText(type == MailAttachment.Type.ITEM ? "message/rfc822" : "application/octet-stream"));
        a.setInline(json.path("isInline").asBoolean(false));
        a.setContentId(json.path("contentId").asText(null));
        a.setContentLocation(json.path("contentLocation").asText(null));
        if (json.hasNonNull("contentBytes")) {
            a.setContent(Base64.getMimeDecoder().decode(json.get("contentBytes").asText()));
        }
        if (type == MailAttachment.Type.ITEM && json.get("item") instanceof ObjectNode item) {
            a.setItem(cleanProps(item.deepCopy()));
        }
        if (type == MailAttachment.Type.REFERENCE) {
            ObjectNode ref = ((ObjectNode) json).deepCopy();
            ref.remove(List.of("@odata.type", "id", "name", "contentType", "size", "isInline", "lastModifiedDateTime"));
            a.setReference(ref);
        }
        return a;
    }

    /** The stored extended property with this tag, whatever type the client named. */
    public static ExtendedProperty tagged(MailItem item, long tag) {
        for (ExtendedProperty p : item.getExtendedProperties().values()) {
            if (ExtendedProperty.tagOf(p.id()) == tag) {
                return p;
            }
        }
        return null;
    }

    private static void fill(Mailbox mailbox, MailItem item, JsonNode json) {
        if (json.hasNonNull("itemClass")) {
            item.setItemClass(json.get("itemClass").asText());
            item.getProps().remove("itemClass");
        }
        readExtendedProperties(item, json);
        for (JsonNode a : json.path("attachments")) {
            MailAttachment attachment = attachment(a.path("id").asText(mailbox.newId()), a);
            attachment.setLastModified(item.getCreated());
            item.getAttachments().add(attachment);
        }
        JsonNode photo = json.path("photo");
        if (photo.hasNonNull("contentBytes")) {
            item.setPhoto(Base64.getMimeDecoder().decode(photo.get("contentBytes").asText()),
                    photo.path("contentType").asText("image/jpeg"));
        }
        item.getProps().remove("photo");
        ObjectNode props = item.getProps();
        // Identifiers Exchange gives every message and meeting.
        if (item.getKind() == ItemKind.MESSAGE) {
            if (!props.hasNonNull("internetMessageId")) {
                props.put("internetMessageId", "<" + item.getId() + "@stand-in.local>");
            }
            if (!props.hasNonNull("conversationId")) {
                props.put("conversationId", "AAQk" + Integer.toHexString(item.getSubject() == null ? 0 : item.getSubject().hashCode()));
            }
        }
        if (item.getKind() == ItemKind.EVENT && !props.hasNonNull("iCalUId")) {
            props.put("iCalUId", "040000008200E00074C5B7101A82E008" + HexFormat.of().withUpperCase().formatHex(item.getId().getBytes()));
        }
    }

    private static void readExtendedProperties(MailItem item, JsonNode json) {
        for (JsonNode p : json.path("singleValueExtendedProperties")) {
            if (p.hasNonNull("id")) {
                item.putExtendedProperty(p.get("id").asText(), p.path("value").isNull() ? null : p.path("value").asText());
            }
        }
    }

    /**
     * Drops the owned keys and nulls, and writes timestamps a client sent as epoch milliseconds in
     * ISO form, which Graph lenient clients sometimes do.
     */
    static ObjectNode cleanProps(ObjectNode props) {
        OWNED.forEach(props::remove);
        normalise(props);
        return props;
    }

    private static void normalise(JsonNode node) {
        if (node instanceof ObjectNode obj) {
            Iterator<Map.Entry<String, JsonNode>> it = obj.fields();
            List<String> nulls = new ArrayList<>();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                JsonNode v = e.getValue();
                if (v.isNull()) {
                    nulls.add(e.getKey());
                } else if (v.isNumber() && isDateKey(e.getKey())) {
                    e.setValue(obj.textNode(Instant.ofEpochMilli(v.asLong()).toString()));
                } else {
                    normalise(v);
                }
            }
            nulls.forEach(obj::remove);
        } else if (node != null && node.isArray()) {
            node.forEach(ItemJson::normalise);
        }
    }

    private static boolean isDateKey(String key) {
        return key.endsWith("DateTime") || key.equals("birthday") || key.equals("weddingAnniversary")
                || key.equals("time") || key.equals("originalStart");
    }

    private static Instant instant(JsonNode n) {
        if (n == null || n.isNull()) {
            return null;
        }
        return n.isNumber() ? Instant.ofEpochMilli(n.asLong()) : parseInstant(n.asText());
    }

    /** Parses ISO instants with or without offset; null when the text is no timestamp. */
    public static Instant parseInstant(String text) {
        try {
            return OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeParseException e) {
            try {
                return Instant.parse(text);
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }

    private static String isoOrSame(String text) {
        Instant i = parseInstant(text);
        return i == null ? text : i.toString();
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
