// Stand-in for Exchange Online: the RFC 822 MIME form of a stored message (Graph $value, EWS MimeContent).
package com.company.stubs.mailbox;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Writes a message as Exchange exports it: headers from the stored properties (From, Sender, To,
 * Cc, Bcc, Reply-To, Subject, Date, Message-ID, Importance), the text or HTML body, and each file or
 * item attachment as its own part. Reference attachments have no content and are left out.
 */
public final class MimeWriter {

    private static final Session SESSION = Session.getInstance(new Properties());

    private MimeWriter() {
    }

    /** MIME of a stored message. */
    public static byte[] write(MailItem item) {
        return write(item.getProps(), item.getAttachments());
    }

    /** MIME of message properties in Graph shape with the given attachments. */
    public static byte[] write(ObjectNode props, List<MailAttachment> attachments) {
        try {
            MimeMessage msg = new StoredIdMessage(text(props, "internetMessageId"));
            InternetAddress from = address(props.path("from"));
            if (from != null) {
                msg.setFrom(from);
            }
            InternetAddress sender = address(props.path("sender"));
            if (sender != null && from != null && !sender.getAddress().equalsIgnoreCase(from.getAddress())) {
                msg.setSender(sender);
            }
            msg.setRecipients(Message.RecipientType.TO, addresses(props.path("toRecipients")));
            msg.setRecipients(Message.RecipientType.CC, addresses(props.path("ccRecipients")));
            msg.setRecipients(Message.RecipientType.BCC, addresses(props.path("bccRecipients")));
            InternetAddress[] replyTo = addresses(props.path("replyTo"));
            if (replyTo.length > 0) {
                msg.setReplyTo(replyTo);
            }
            msg.setSubject(text(props, "subject") == null ? "" : text(props, "subject"), "UTF-8");
            Instant date = firstInstant(props, "sentDateTime", "receivedDateTime", "createdDateTime");
            msg.setSentDate(Date.from(date == null ? Instant.now() : date));
            String importance = text(props, "importance");
            if ("high".equalsIgnoreCase(importance) || "low".equalsIgnoreCase(importance)) {
                msg.setHeader("Importance", importance.toLowerCase());
                msg.setHeader("X-Priority", "high".equalsIgnoreCase(importance) ? "1" : "5");
            }

            String content = props.path("body").path("content").asText("");
            String subtype = "html".equalsIgnoreCase(props.path("body").path("contentType").asText("text")) ? "html" : "plain";
            List<MailAttachment> parts = new ArrayList<>();
            for (MailAttachment a : attachments) {
                if (a.getType() != MailAttachment.Type.REFERENCE) {
                    parts.add(a);
                }
            }
            if (parts.isEmpty()) {
                msg.setText(content, "UTF-8", subtype);
            } else {
                msg.setHeader("X-MS-Has-Attach", "yes");
                MimeMultipart mixed = new StableMultipart(props.toString());
                MimeBodyPart body = new MimeBodyPart();
                body.setText(content, "UTF-8", subtype);
                mixed.addBodyPart(body);
                for (MailAttachment a : parts) {
                    mixed.addBodyPart(attachmentPart(a));
                }
                msg.setContent(mixed);
            }
            msg.saveChanges();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            msg.writeTo(out);
            return out.toByteArray();
        } catch (MessagingException e) {
            throw new IllegalStateException("Cannot write MIME: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static MimeBodyPart attachmentPart(MailAttachment a) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        if (a.getType() == MailAttachment.Type.ITEM) {
            byte[] inner = a.getItem() == null ? new byte[0] : write(a.getItem(), List.of());
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(inner, "message/rfc822")));
        } else {
            String type = a.getContentType() == null ? "application/octet-stream" : a.getContentType();
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(a.getContent(), type)));
        }
        if (a.getName() != null) {
            part.setFileName(a.getName());
        }
        part.setDisposition(a.isInline() ? Part.INLINE : Part.ATTACHMENT);
        // Exchange sends attachment bytes in base64, which keeps them exact (line ends included).
        part.setHeader("Content-Transfer-Encoding", a.getType() == MailAttachment.Type.ITEM ? "7bit" : "base64");
        if (a.getContentId() != null && !a.getContentId().isEmpty()) {
            part.setContentID("<" + a.getContentId() + ">");
        }
        return part;
    }

    private static InternetAddress address(JsonNode recipient) {
        JsonNode email = recipient.path("emailAddress");
        String address = email.path("address").asText(null);
        if (address == null || address.isEmpty()) {
            return null;
        }
        try {
            return new InternetAddress(address, email.path("name").asText(null), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static InternetAddress[] addresses(JsonNode recipients) {
        List<InternetAddress> list = new ArrayList<>();
        for (JsonNode r : recipients) {
            InternetAddress a = address(r);
            if (a != null) {
                list.add(a);
            }
        }
        return list.toArray(new InternetAddress[0]);
    }

    private static String text(ObjectNode props, String name) {
        JsonNode n = props.get(name);
        return n == null || n.isNull() ? null : n.asText();
    }

    private static Instant firstInstant(ObjectNode props, String... names) {
        for (String name : names) {
            String t = text(props, name);
            Instant i = t == null ? null : ItemJson.parseInstant(t);
            if (i != null) {
                return i;
            }
        }
        return null;
    }

    /**
     * A multipart whose boundary comes from the message, so that the same message always gives the
     * same MIME and the same size, as in Exchange.
     */
    private static final class StableMultipart extends MimeMultipart {

        StableMultipart(String seed) {
            super("mixed");
            // JavaMail would pick a new random boundary for each multipart. Taking it from the
            // hash of the properties keeps the same boundary across writes; a hash of 255 gives
            // _000_ff_.
            contentType = "multipart/mixed; boundary=\"_000_" + Integer.toHexString(seed.hashCode()) + "_\"";
        }
    }

    /** Keeps the stored Internet message id, which JavaMail would otherwise replace on save. */
    private static final class StoredIdMessage extends MimeMessage {

        private final String messageId;

        StoredIdMessage(String messageId) {
            super(SESSION);
            this.messageId = messageId;
        }

        @Override
        protected void updateMessageID() throws MessagingException {
            if (messageId == null) {
                super.updateMessageID();
            } else {
                setHeader("Message-ID", messageId);
            }
        }
    }
}
