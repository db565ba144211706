// Stand-in for Exchange Online: one attachment of an item in an in-memory mailbox.
package com.company.stubs.mailbox;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

/**
 * An attachment: a file with its bytes, an embedded item (kept as its Graph JSON) or a reference
 * to a document elsewhere.
 */
public final class MailAttachment {

    /** Kinds of attachment, as Graph and EWS know them. */
    public enum Type {
        FILE("#microsoft.graph.fileAttachment"),
        ITEM("#microsoft.graph.itemAttachment"),
        REFERENCE("#microsoft.graph.referenceAttachment");

        private final String odataType;

        Type(String odataType) {
            this.odataType = odataType;
        }

        public String getOdataType() {
            return odataType;
        }

        /** Reads a Graph @odata.type; anything unknown is taken as a file, Graph's default. */
        public static Type fromOdataType(String odataType) {
            for (Type t : values()) {
                if (t.odataType.equalsIgnoreCase(odataType)) {
                    return t;
                }
            }
            return FILE;
        }
    }

    private final String id;
    private final Type type;
    private String name;
    private String contentType;
    private byte[] content = new byte[0];
    private boolean inline;
    private String contentId;
    private String contentLocation;
    private Instant lastModified = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    /** The embedded item of an ITEM attachment, in Graph JSON (message, event or contact). */
    private ObjectNode item;
    /** sourceUrl, providerType, permission... of a REFERENCE attachment, in Graph JSON. */
    private ObjectNode reference;

    public MailAttachment(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content == null ? new byte[0] : content;
    }

    public boolean isInline() {
        return inline;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public void setContentLocation(String contentLocation) {
        this.contentLocation = contentLocation;
    }

    public Instant getLastModified() {
        return lastModified;
    }

    public void setLastModified(Instant lastModified) {
        this.lastModified = lastModified;
    }

    public ObjectNode getItem() {
        return item;
    }

    public void setItem(ObjectNode item) {
        this.item = item;
    }

    public ObjectNode getReference() {
        return reference;
    }

    public void setReference(ObjectNode reference) {
        this.reference = reference;
    }

    /** Size as Exchange reports it: the bytes of a file, the MIME of an embedded item. */
    public long size() {
        if (type == Type.ITEM && item != null) {
            return MimeWriter.write(item, List.of()).length;
        }
        return content.length;
    }
}
