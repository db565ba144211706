// Stand-in for Exchange Web Services: reads EWS item XML (CreateItem, UpdateItem, item attachments) into the shared model's JSON.
package com.company.stubs.ews;

import com.company.stubs.mailbox.ExtendedProperty;
import com.company.stubs.mailbox.ItemJson;
import com.company.stubs.mailbox.ItemKind;
import com.company.stubs.mailbox.MailStore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import jakarta.mail.Address;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The reverse of {@link ItemWriter}: each EWS element becomes the Graph-named property the model
 * stores, so an item created over EWS reads the same over Graph. Elements the model has no place
 * for are left out. MIME content (an item attachment's item, or a message created from MIME) is
 * read for its headers and text.
 */
final class ItemReader {

    private static final Session SESSION = Session.getInstance(new Properties());
    private static final DateTimeFormatter GRAPH_LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.0000000'");

    /** Contact properties the module writes as MAPI properties, and their Graph names. */
    private static final Map<String, String> CONTACT_MAPI = Map.of(
            "string 0x3a45", "title",
            "string 0x3a05", "generation",
            "string {00062004-0000-0000-c000-000000000046} id 0x802c", "yomiGivenName",
            "string {00062004-0000-0000-c000-000000000046} id 0x802d", "yomiSurname");

    private ItemReader() {
    }

    /** The kind of an EWS item element, or null when the name is no item. */
    static ItemKind kindOf(String element) {
        return switch (element) {
            case "Message", "PostItem", "Item", "MeetingMessage", "MeetingRequest", "MeetingResponse", "MeetingCancellation" -> ItemKind.MESSAGE;
            case "CalendarItem" -> ItemKind.EVENT;
            case "Contact" -> ItemKind.CONTACT;
            case "DistributionList" -> ItemKind.CONTACT_GROUP;
            default -> null;
        };
    }

    /** Reads an item element into Graph JSON; "itemClass" carries the item class when given. */
    static ObjectNode read(Element item, ItemKind kind) {
        ObjectNode json = MailStore.JSON.createObjectNode();
        if ("PostItem".equals(item.getLocalName())) {
            json.put("itemClass", "IPM.Post");
        }
        Element mime = Soap.child(item, "MimeContent");
        if (mime != null) {
            json.setAll(fromMime(Base64.getMimeDecoder().decode(mime.getTextContent().trim())));
        }
        for (Element e : Soap.children(item)) {
            readProperty(json, e, kind);
        }
        if (kind == ItemKind.CONTACT) {
            // Title, suffix and yomi names arrive as MAPI properties; Graph has them as fields.
            for (JsonNode p : json.path("singleValueExtendedProperties")) {
                String graphName = CONTACT_MAPI.get(ExtendedProperty.key(p.path("id").asText()));
                if (graphName != null && !p.path("value").asText("").isEmpty() && !json.hasNonNull(graphName)) {
                    json.put(graphName, p.path("value").asText());
                }
            }
        }
        return json;
    }

    /** Reads one property element into the JSON; unknown elements are skipped. */
    static void readProperty(ObjectNode json, Element e, ItemKind kind) {
        String text = e.getTextContent();
        switch (e.getLocalName()) {
            case "ItemClass" -> json.put("itemClass", text);
            case "Subject" -> {
                // A Subject sent on a contact or a distribution list is dropped here, unlike
                // Exchange, which keeps the subject of any item.
                if (kind == ItemKind.MESSAGE || kind == ItemKind.EVENT) {
                    json.put("subject", text);
                }
            }
            case "Sensitivity" -> json.put("sensitivity", text.toLowerCase(Locale.ROOT));
            case "Body" -> {
                boolean html = "HTML".equalsIgnoreCase(e.getAttribute("BodyType"));
                if (kind == ItemKind.CONTACT) {
                    json.put("personalNotes", html ? htmlToText(text) : text);
                } else {
                    json.putObject("body").put("contentType", html ? "html" : "text").put("content", text);
                }
            }
            case "Categories" -> {
                ArrayNode list = json.putArray("categories");
                Soap.children(e, "String").forEach(s -> list.add(s.getTextContent()));
            }
            case "Importance" -> json.put("importance", text.toLowerCase(Locale.ROOT));
            case "ReminderIsSet" -> json.put("isReminderOn", Boolean.parseBoolean(text));
            case "ReminderMinutesBeforeStart" -> json.put("reminderMinutesBeforeStart", Integer.parseInt(text.trim()));
            case "ExtendedProperty" -> {
                String id = ExtendedProps.idOf(Soap.child(e, "ExtendedFieldURI"));
                Element value = Soap.child(e, "Value");
                if (value != null) {
                    ArrayNode props = json.has("singleValueExtendedProperties")
                            ? (ArrayNode) json.get("singleValueExtendedProperties") : json.putArray("singleValueExtendedProperties");
                    props.addObject().put("id", id).put("value", value.getTextContent());
                }
            }
            case "Sender" -> json.set("sender", recipient(Soap.child(e, "Mailbox")));
            case "From" -> json.set("from", recipient(Soap.child(e, "Mailbox")));
            case "ToRecipients" -> json.set("toRecipients", recipients(e));
            case "CcRecipients" -> json.set("ccRecipients", recipients(e));
            case "BccRecipients" -> json.set("bccRecipients", recipients(e));
            case "ReplyTo" -> json.set("replyTo", recipients(e));
            case "IsRead" -> json.put("isRead", Boolean.parseBoolean(text));
            case "IsReadReceiptRequested" -> json.put("isReadReceiptRequested", Boolean.parseBoolean(text));
            case "IsDeliveryReceiptRequested" -> json.put("isDeliveryReceiptRequested", Boolean.parseBoolean(text));
            case "InternetMessageId" -> json.put("internetMessageId", text);
            default -> {
                if (kind == ItemKind.EVENT) {
                    readEventProperty(json, e, text);
                } else if (kind == ItemKind.CONTACT || kind == ItemKind.CONTACT_GROUP) {
                    readContactProperty(json, e, text);
                }
            }
        }
    }

    private static void readEventProperty(ObjectNode json, Element e, String text) {
        switch (e.getLocalName()) {
            case "Start" -> json.set("start", dateTimeTimeZone(text));
            case "End" -> json.set("end", dateTimeTimeZone(text));
            case "IsAllDayEvent" -> json.put("isAllDay", Boolean.parseBoolean(text));
            case "LegacyFreeBusyStatus" -> ItemWriter.FREE_BUSY.forEach((graph, ews) -> {
                if (ews.equals(text)) {
                    json.put("showAs", graph);
                }
            });
            case "Location" -> json.putObject("location").put("displayName", text).put("locationType", "default");
            case "IsCancelled" -> json.put("isCancelled", Boolean.parseBoolean(text));
            case "IsResponseRequested" -> json.put("responseRequested", Boolean.parseBoolean(text));
            case "AllowNewTimeProposal" -> json.put("allowNewTimeProposals", Boolean.parseBoolean(text));
            case "UID" -> json.put("iCalUId", text);
            case "Organizer" -> json.set("organizer", recipient(Soap.child(e, "Mailbox")));
            case "RequiredAttendees", "OptionalAttendees", "Resources" -> {
                String type = switch (e.getLocalName()) {
                    case "RequiredAttendees" -> "required";
                    case "OptionalAttendees" -> "optional";
                    default -> "resource";
                };
                ArrayNode attendees = json.has("attendees") ? (ArrayNode) json.get("attendees") : json.putArray("attendees");
                for (Element a : Soap.children(e, "Attendee")) {
                    ObjectNode attendee = attendees.addObject();
                    attendee.put("type", type);
                    attendee.putObject("status").put("response", "none").put("time", "0001-01-01T00:00:00Z");
                    attendee.set("emailAddress", recipient(Soap.child(a, "Mailbox")).get("emailAddress"));
                }
            }
            case "Recurrence" -> json.set("recurrence", Recurrences.read(e));
            default -> {
                // Other calendar elements (time zones, meeting state) have no place in the model.
            }
        }
    }

    private static void readContactProperty(ObjectNode json, Element e, String text) {
        switch (e.getLocalName()) {
            case "FileAs" -> json.put("fileAs", text);
            case "DisplayName" -> json.put("displayName", text);
            case "GivenName" -> json.put("givenName", text);
            case "Initials" -> json.put("initials", text);
            case "MiddleName" -> json.put("middleName", text);
            case "Nickname" -> json.put("nickName", text);
            case "CompanyName" -> json.put("companyName", text);
            case "AssistantName" -> json.put("assistantName", text);
            case "BusinessHomePage" -> json.put("businessHomePage", text);
            case "Department" -> json.put("department", text);
            case "Generation" -> json.put("generation", text);
            case "JobTitle" -> json.put("jobTitle", text);
            case "Manager" -> json.put("manager", text);
            case "OfficeLocation" -> json.put("officeLocation", text);
            case "Profession" -> json.put("profession", text);
            case "SpouseName" -> json.put("spouseName", text);
            case "Surname" -> json.put("surname", text);
            case "Birthday" -> json.put("birthday", instant(text).toString());
            case "WeddingAnniversary" -> json.put("weddingAnniversary", instant(text).toString());
            case "CompleteName" -> {
                if (Soap.text(e, "Title") != null) {
                    json.put("title", Soap.text(e, "Title"));
                }
            }
            case "Children" -> {
                ArrayNode list = json.putArray("children");
                Soap.children(e, "String").forEach(s -> list.add(s.getTextContent()));
            }
            case "EmailAddresses" -> {
                ArrayNode list = json.putArray("emailAddresses");
                for (Element entry : Soap.children(e, "Entry")) {
                    ObjectNode address = list.addObject();
                    address.put("name", entry.hasAttribute("Name") ? entry.getAttribute("Name") : entry.getTextContent());
                    address.put("address", entry.getTextContent());
                }
            }
            case "ImAddresses" -> {
                ArrayNode list = json.putArray("imAddresses");
                Soap.children(e, "Entry").forEach(entry -> list.add(entry.getTextContent()));
            }
            case "PhysicalAddresses" -> {
                for (Element entry : Soap.children(e, "Entry")) {
                    for (String[] a : ItemWriter.ADDRESSES) {
                        if (a[1].equals(entry.getAttribute("Key"))) {
                            ObjectNode address = json.putObject(a[0]);
                            for (String part : new String[]{"Street", "City", "State", "CountryOrRegion", "PostalCode"}) {
                                String v = Soap.text(entry, part);
                                if (v != null) {
                                    address.put(Character.toLowerCase(part.charAt(0)) + part.substring(1), v);
                                }
                            }
                        }
                    }
                }
            }
            case "PhoneNumbers" -> {
                for (Element entry : Soap.children(e, "Entry")) {
                    for (String[] phone : ItemWriter.PHONES) {
                        for (int i = 1; i < phone.length; i++) {
                            if (phone[i].equals(entry.getAttribute("Key"))) {
                                if (phone[0].equals("mobilePhone")) {
                                    json.put("mobilePhone", entry.getTextContent());
                                } else {
                                    ArrayNode list = json.has(phone[0]) ? (ArrayNode) json.get(phone[0]) : json.putArray(phone[0]);
                                    list.add(entry.getTextContent());
                                }
                            }
                        }
                    }
                }
            }
            case "Members" -> json.set("members", members(e));
            default -> {
                // Other contact elements have no Graph counterpart in the model.
            }
        }
    }

    /** Group members with the keys Exchange gives them, so that they can be removed one by one. */
    static ArrayNode members(Element membersElement) {
        ArrayNode list = MailStore.JSON.createArrayNode();
        for (Element m : Soap.children(membersElement, "Member")) {
            Element mailbox = Soap.child(m, "Mailbox");
            ObjectNode member = list.addObject();
            member.put("name", Soap.text(mailbox, "Name"));
            member.put("address", Soap.text(mailbox, "EmailAddress"));
            member.put("routingType", Soap.text(mailbox, "RoutingType") == null ? "SMTP" : Soap.text(mailbox, "RoutingType"));
            member.put("mailboxType", Soap.text(mailbox, "MailboxType") == null ? "OneOff" : Soap.text(mailbox, "MailboxType"));
            if (m.hasAttribute("Key")) {
                member.put("key", m.getAttribute("Key"));
            }
        }
        return list;
    }

    private static ObjectNode recipient(Element mailbox) {
        ObjectNode r = MailStore.JSON.createObjectNode();
        ObjectNode email = r.putObject("emailAddress");
        email.put("name", Soap.text(mailbox, "Name") == null ? Soap.text(mailbox, "EmailAddress") : Soap.text(mailbox, "Name"));
        email.put("address", Soap.text(mailbox, "EmailAddress"));
        return r;
    }

    private static ArrayNode recipients(Element list) {
        ArrayNode array = MailStore.JSON.createArrayNode();
        Soap.children(list, "Mailbox").forEach(m -> array.add(recipient(m)));
        return array;
    }

    /** An EWS UTC time as Graph's dateTimeTimeZone in UTC. */
    private static ObjectNode dateTimeTimeZone(String text) {
        ObjectNode n = MailStore.JSON.createObjectNode();
        n.put("dateTime", GRAPH_LOCAL.format(LocalDateTime.ofInstant(instant(text), ZoneOffset.UTC)));
        n.put("timeZone", "UTC");
        return n;
    }

    private static Instant instant(String text) {
        Instant i = ItemJson.parseInstant(text.trim());
        if (i == null) {
            throw EwsException.invalidRequest("Invalid date '" + text + "'.");
        }
        return i;
    }

    /** Rough text of an HTML body, for Graph's plain-text contact notes. */
    private static String htmlToText(String html) {
        return html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "").replace("&nbsp;", " ")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
    }

    // ---------------------------------------------------------------- MIME

    /** Headers and text of a MIME message as Graph message JSON. */
    static ObjectNode fromMime(byte[] mime) {
        ObjectNode json = MailStore.JSON.createObjectNode();
        try {
            MimeMessage msg = new MimeMessage(SESSION, new ByteArrayInputStream(mime));
            if (msg.getSubject() != null) {
                json.put("subject", msg.getSubject());
            }
            Address[] from = msg.getFrom();
            if (from != null && from.length > 0) {
                json.set("from", mimeRecipient(from[0]));
            }
            json.set("toRecipients", mimeRecipients(msg.getRecipients(Message.RecipientType.TO)));
            json.set("ccRecipients", mimeRecipients(msg.getRecipients(Message.RecipientType.CC)));
            json.set("bccRecipients", mimeRecipients(msg.getRecipients(Message.RecipientType.BCC)));
            if (msg.getSentDate() != null) {
                json.put("sentDateTime", msg.getSentDate().toInstant().toString());
                json.put("receivedDateTime", msg.getSentDate().toInstant().toString());
            }
            if (msg.getMessageID() != null) {
                json.put("internetMessageId", msg.getMessageID());
            }
            String importance = msg.getHeader("Importance", null);
            if (importance != null) {
                json.put("importance", importance.toLowerCase(Locale.ROOT));
            }
            ObjectNode body = json.putObject("body");
            body.put("contentType", "text").put("content", "");
            findText(msg, body);
        } catch (MessagingException | IOException e) {
            throw new EwsException("ErrorMimeContentConversionFailed", "The MIME content could not be read: " + e.getMessage());
        }
        return json;
    }

    /** Takes the first HTML part, else the first plain text part, that is not an attachment. */
    private static void findText(Part part, ObjectNode body) throws MessagingException, IOException {
        // MIME parts with an attachment disposition are skipped and never become attachments of
        // the created item, unlike Exchange, which keeps them as item attachments.
        if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            return;
        }
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart child = mp.getBodyPart(i);
                findText(child, body);
            }
        } else if (part.isMimeType("text/html")) {
            body.put("contentType", "html").put("content", part.getContent().toString());
        } else if (part.isMimeType("text/plain") && body.path("content").asText("").isEmpty()) {
            body.put("content", part.getContent().toString());
        }
    }

    private static ObjectNode mimeRecipient(Address a) {
        ObjectNode r = MailStore.JSON.createObjectNode();
        ObjectNode email = r.putObject("emailAddress");
        if (a instanceof InternetAddress ia) {
            email.put("name", ia.getPersonal() == null ? ia.getAddress() : ia.getPersonal());
            email.put("address", ia.getAddress());
        } else {
            email.put("name", a.toString()).put("address", a.toString());
        }
        return r;
    }

    private static ArrayNode mimeRecipients(Address[] list) {
        ArrayNode array = MailStore.JSON.createArrayNode();
        if (list != null) {
            for (Address a : list) {
                array.add(mimeRecipient(a));
            }
        }
        return array;
    }
}
