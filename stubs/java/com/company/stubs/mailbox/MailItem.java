// Stand-in for Exchange Online: one item (message, contact, event, contact group) of an in-memory mailbox.
package com.company.stubs.mailbox;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One mailbox item. Its ordinary properties are kept as JSON under their Graph names (subject,
 * body, toRecipients, start, emailAddresses...), which is the richest public naming of them; the
 * model owns the identity, folder, timestamps and change tracking, extended properties, attachments
 * and the contact photo. An EWS front-end reads the same properties and maps the names.
 */
public final class MailItem {

    private final String id;
    private final ItemKind kind;
    private String itemClass;
    private String folderId;
    private final ObjectNode props;
    private final Map<String, ExtendedProperty> extendedProperties = new LinkedHashMap<>();
    private final List<MailAttachment> attachments = new ArrayList<>();
    private byte[] photo;
    private String photoContentType;
    private Instant created;
    private Instant lastModified;
    private String changeKey;
    private long seq;

    public MailItem(String id, ItemKind kind, String folderId, ObjectNode props) {
        this.id = id;
        this.kind = kind;
        this.folderId = folderId;
        this.props = props;
        this.itemClass = kind.getDefaultItemClass();
    }

    public String getId() {
        return id;
    }

    public ItemKind getKind() {
        return kind;
    }

    /** Exchange message class, e.g. IPM.Note or IPM.StickyNote. */
    public String getItemClass() {
        return itemClass;
    }

    public void setItemClass(String itemClass) {
        this.itemClass = itemClass;
    }

    public String getFolderId() {
        return folderId;
    }

    void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    /** Ordinary properties under their Graph names; change them, then call {@link Mailbox#touch}. */
    public ObjectNode getProps() {
        return props;
    }

    /** Text of a top-level property, or null. */
    public String text(String name) {
        JsonNode n = props.get(name);
        return n == null || n.isNull() ? null : n.asText();
    }

    /** A boolean property, with a default when it is absent. */
    public boolean flag(String name, boolean defaultValue) {
        JsonNode n = props.get(name);
        return n == null || n.isNull() ? defaultValue : n.asBoolean();
    }

    public String getSubject() {
        return text(kind == ItemKind.CONTACT || kind == ItemKind.CONTACT_GROUP ? "displayName" : "subject");
    }

    /** Body content, or an empty string. */
    public String getBodyContent() {
        JsonNode body = props.path("body").path("content");
        return body.isMissingNode() || body.isNull() ? "" : body.asText();
    }

    /** True when the body is HTML (Graph contentType "html"). */
    public boolean isHtmlBody() {
        return "html".equalsIgnoreCase(props.path("body").path("contentType").asText("text"));
    }

    public Map<String, ExtendedProperty> getExtendedProperties() {
        return extendedProperties;
    }

    /** Sets an extended property; the id may be in any form a client writes. */
    public void putExtendedProperty(String id, String value) {
        extendedProperties.put(ExtendedProperty.key(id), new ExtendedProperty(ExtendedProperty.canonicalId(id), value));
    }

    /** The stored extended property with this id, or null. */
    public ExtendedProperty getExtendedProperty(String id) {
        return extendedProperties.get(ExtendedProperty.key(id));
    }

    public List<MailAttachment> getAttachments() {
        return attachments;
    }

    public MailAttachment getAttachment(String attachmentId) {
        for (MailAttachment a : attachments) {
            if (a.getId().equals(attachmentId)) {
                return a;
            }
        }
        return null;
    }

    /** Graph's hasAttachments: true when a non-inline attachment exists. */
    public boolean hasAttachments() {
        return attachments.stream().anyMatch(a -> !a.isInline());
    }

    /** Contact photo bytes, or null when the contact has none. */
    public byte[] getPhoto() {
        return photo;
    }

    public String getPhotoContentType() {
        return photoContentType;
    }

    public void setPhoto(byte[] photo, String contentType) {
        this.photo = photo;
        this.photoContentType = contentType;
    }

    public Instant getCreated() {
        return created;
    }

    void setCreated(Instant created) {
        this.created = created;
    }

    public Instant getLastModified() {
        return lastModified;
    }

    void setLastModified(Instant lastModified) {
        this.lastModified = lastModified;
    }

    public String getChangeKey() {
        return changeKey;
    }

    void setChangeKey(String changeKey) {
        this.changeKey = changeKey;
    }

    /** Change number of the last change, in the store-wide order of {@link MailStore#nextSeq()}. */
    public long getSeq() {
        return seq;
    }

    void setSeq(long seq) {
        this.seq = seq;
    }

    /** Size as PidTagMessageSize reports it: the MIME of a message, the JSON of other items. */
    public long size() {
        if (kind == ItemKind.MESSAGE) {
            return MimeWriter.write(this).length;
        }
        long size = props.toString().length();
        for (MailAttachment a : attachments) {
            size += a.size();
        }
        return size + (photo == null ? 0 : photo.length);
    }

    @Override
    public String toString() {
        return "MailItem{" + kind + " " + id + " in " + folderId + ": " + getSubject() + "}";
    }
}
