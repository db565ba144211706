// Stand-in for Exchange Web Services: GetAttachment and CreateAttachment on the shared mailbox.
package com.company.stubs.ews;

import com.company.stubs.mailbox.ItemKind;
import com.company.stubs.mailbox.MailAttachment;
import com.company.stubs.mailbox.MailItem;
import com.company.stubs.mailbox.MailUser;
import com.company.stubs.mailbox.Mailbox;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.w3c.dom.Element;

import java.util.Base64;

/**
 * File and item attachments as EWS shows them. A contact's photo, which the model keeps beside
 * the contact (Graph serves it as /photo), appears here as the file attachment
 * "ContactPicture.jpg" with IsContactPhoto, and creating such an attachment sets the photo, so
 * both front-ends see one picture.
 */
final class Attachments {

    /** Suffix that turns a contact id into the id of its photo attachment. */
    static final String PHOTO_SUFFIX = "ContactPhoto";
    /** The name Outlook and ews-java-api give a contact picture. */
    static final String PHOTO_NAME = "ContactPicture.jpg";

    private final ItemWriter writer;

    Attachments(ItemWriter writer) {
        this.writer = writer;
    }

    // ---------------------------------------------------------------- operations

    /** GetAttachment: one response message per attachment id. */
    void get(EwsContext ctx, Element request, Soap.Out out) {
        Shape shape = Shape.of(Soap.child(request, "AttachmentShape"));
        if ("true".equals(Soap.text(Soap.child(request, "AttachmentShape"), "IncludeMimeContent"))) {
            shape.fields.add("item:MimeContent");
        }
        for (Element id : Soap.children(Soap.child(request, "AttachmentIds"), "AttachmentId")) {
            EwsHandler.respond(out, "GetAttachmentResponseMessage", () -> {
                Found found = find(ctx, id.getAttribute("Id"));
                Soap.Out body = new Soap.Out();
                body.start("m:Attachments");
                if (found.attachment == null) {
                    writePhoto(body, found.item, true);
                } else {
                    writeAttachment(body, found.item, found.attachment, true, shape, writer);
                }
                body.end();
                return body.toString();
            });
        }
    }

    /** CreateAttachment: adds each attachment to the parent item; one response message each. */
    void create(EwsContext ctx, Element request, Soap.Out out) {
        Element parentId = Soap.child(request, "ParentItemId");
        for (Element a : Soap.children(Soap.child(request, "Attachments"))) {
            EwsHandler.respond(out, "CreateAttachmentResponseMessage", () -> {
                EwsContext.ItemRef parent = ctx.item(parentId.getAttribute("Id"));
                String id = add(parent.mailbox(), parent.item(), a);
                Soap.Out body = new Soap.Out();
                body.start("m:Attachments").start("t:" + a.getLocalName());
                body.start("t:AttachmentId").attr("Id", id).attr("RootItemId", parent.item().getId())
                        .attr("RootItemChangeKey", parent.item().getChangeKey()).end();
                body.end().end();
                return body.toString();
            });
        }
    }

    /** Adds one t:FileAttachment or t:ItemAttachment to an item and returns its id. */
    static String add(Mailbox mailbox, MailItem item, Element a) {
        boolean inline = "true".equals(Soap.text(a, "IsInline"));
        String name = Soap.text(a, "Name");
        if ("FileAttachment".equals(a.getLocalName())) {
            byte[] content = Base64.getMimeDecoder().decode(Soap.text(a, "Content") == null ? "" : Soap.text(a, "Content"));
            boolean photo = "true".equals(Soap.text(a, "IsContactPhoto"));
            if (item.getKind() == ItemKind.CONTACT && (photo || PHOTO_NAME.equals(name))) {
                item.setPhoto(content, imageType(content));
                mailbox.touch(item);
                return item.getId() + PHOTO_SUFFIX;
            }
            MailAttachment att = new MailAttachment(mailbox.newId(), MailAttachment.Type.FILE);
            att.setName(name);
            String type = Soap.text(a, "ContentType");
            att.setContentType(type == null || type.isEmpty() ? "application/octet-stream" : type);
            att.setContentId(Soap.text(a, "ContentId"));
            att.setContentLocation(Soap.text(a, "ContentLocation"));
            att.setInline(inline);
            att.setContent(content);
            item.getAttachments().add(att);
            mailbox.touch(item);
            return att.getId();
        }
        if ("ItemAttachment".equals(a.getLocalName())) {
            Element inner = null;
            for (Element c : Soap.children(a)) {
                if (ItemReader.kindOf(c.getLocalName()) != null) {
                    inner = c;
                }
            }
            if (inner == null) {
                throw EwsException.invalidRequest("An item attachment needs an item.");
            }
            ItemKind kind = ItemReader.kindOf(inner.getLocalName());
            ObjectNode json = ItemReader.read(inner, kind);
            json.put("@odata.type", switch (kind) {
                case EVENT -> "#microsoft.graph.event";
                case CONTACT -> "#microsoft.graph.contact";
                default -> "#microsoft.graph.message";
            });
            MailAttachment att = new MailAttachment(mailbox.newId(), MailAttachment.Type.ITEM);
            att.setName(name != null ? name : json.path("subject").asText("Untitled"));
            att.setContentType("message/rfc822");
            att.setInline(inline);
            att.setItem(json);
            item.getAttachments().add(att);
            mailbox.touch(item);
            return att.getId();
        }
        throw EwsException.invalidRequest("Unsupported attachment " + a.getLocalName());
    }

    // ---------------------------------------------------------------- rendering

    /**
     * Writes one attachment; with content for GetAttachment (file bytes, or the embedded item in
     * the given shape), metadata only in an item's attachment list.
     */
    static void writeAttachment(Soap.Out out, MailItem owner, MailAttachment a, boolean withContent, Shape itemShape, ItemWriter writer) {
        boolean file = a.getType() == MailAttachment.Type.FILE;
        out.start(file ? "t:FileAttachment" : "t:ItemAttachment");
        out.start("t:AttachmentId").attr("Id", a.getId()).end();
        out.element("t:Name", a.getName());
        out.element("t:ContentType", a.getContentType());
        if (a.getContentId() != null && !a.getContentId().isEmpty()) {
            out.element("t:ContentId", a.getContentId());
        }
        out.element("t:ContentLocation", a.getContentLocation());
        out.element("t:Size", a.size());
        out.element("t:LastModifiedTime", Soap.formatTime(a.getLastModified()));
        out.element("t:IsInline", a.isInline());
        if (file) {
            out.element("t:IsContactPhoto", false);
            if (withContent) {
                out.element("t:Content", Base64.getEncoder().encodeToString(a.getContent()));
            }
        } else if (withContent && a.getItem() != null) {
            writer.write(out, embeddedItem(a), itemShape, true, true);
        }
        out.end();
    }

    /** A contact's photo as its picture attachment. */
    static void writePhoto(Soap.Out out, MailItem contact, boolean withContent) {
        out.start("t:FileAttachment");
        out.start("t:AttachmentId").attr("Id", contact.getId() + PHOTO_SUFFIX).end();
        out.element("t:Name", PHOTO_NAME);
        out.element("t:ContentType", contact.getPhotoContentType());
        out.element("t:Size", contact.getPhoto().length);
        out.element("t:LastModifiedTime", Soap.formatTime(contact.getLastModified()));
        out.element("t:IsInline", false);
        out.element("t:IsContactPhoto", true);
        if (withContent) {
            out.element("t:Content", Base64.getEncoder().encodeToString(contact.getPhoto()));
        }
        out.end();
    }

    /** The embedded item of an item attachment as a transient item, for the item writer. */
    private static MailItem embeddedItem(MailAttachment a) {
        String type = a.getItem().path("@odata.type").asText("");
        ItemKind kind = type.endsWith("event") ? ItemKind.EVENT : type.endsWith("contact") ? ItemKind.CONTACT : ItemKind.MESSAGE;
        ObjectNode props = a.getItem().deepCopy();
        props.remove("@odata.type");
        return new MailItem("", kind, "", props);
    }

    // ---------------------------------------------------------------- lookup

    /** An attachment with its item; attachment null means the item's contact photo. */
    private record Found(MailItem item, MailAttachment attachment) {
    }

    private static Found find(EwsContext ctx, String id) {
        for (MailUser u : ctx.usersActingFirst()) {
            for (MailItem item : u.getMailbox().items(null, null)) {
                MailAttachment a = item.getAttachment(id);
                if (a != null) {
                    return new Found(item, a);
                }
            }
        }
        if (id.endsWith(PHOTO_SUFFIX)) {
            try {
                MailItem contact = ctx.item(id.substring(0, id.length() - PHOTO_SUFFIX.length())).item();
                if (contact.getPhoto() != null) {
                    return new Found(contact, null);
                }
            } catch (EwsException e) {
                // Falls through to the answer for an unknown attachment.
            }
        }
        throw new EwsException("ErrorItemNotFound", "The specified object was not found in the store.");
    }

    /** Content type of picture bytes by their signature; JPEG unless they say otherwise. */
    static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length > 2 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return "image/gif";
        }
        return "image/jpeg";
    }
}
