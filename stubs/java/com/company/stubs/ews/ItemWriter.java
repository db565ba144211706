// Stand-in for Exchange Web Services: writes mailbox items as t:Message, t:PostItem, t:CalendarItem, t:Contact, t:DistributionList.
package com.company.stubs.ews;

import com.company.stubs.mailbox.ItemJson;
import com.company.stubs.mailbox.ItemKind;
import com.company.stubs.mailbox.MailAttachment;
import com.company.stubs.mailbox.MailItem;
import com.company.stubs.mailbox.MailStore;
import com.company.stubs.mailbox.MailUser;
import com.company.stubs.mailbox.MimeWriter;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Renders an item of the shared mailbox in EWS form. The stored properties carry Graph's names
 * (subject, toRecipients, start, emailAddresses...), so each EWS element is read from its Graph
 * counterpart; the model's identity, folder, times, size and attachments complete it. Elements are
 * written in the order of the EWS schema, and only those the shape asks for.
 */
final class ItemWriter {

    /** Graph showAs values and the EWS LegacyFreeBusyStatus for each. */
    static final Map<String, String> FREE_BUSY = Map.of("free", "Free", "tentative", "Tentative", "busy", "Busy",
            "oof", "OOF", "workingElsewhere", "WorkingElsewhere", "unknown", "NoData");
    /** Graph attendee responses and the EWS ResponseType for each. */
    static final Map<String, String> RESPONSES = Map.of("accepted", "Accept", "declined", "Decline",
            "tentativelyAccepted", "Tentative", "organizer", "Organizer", "none", "NoResponseReceived",
            "notResponded", "NoResponseReceived");
    /** Graph phone properties and the EWS PhoneNumbers keys for them. */
    static final String[][] PHONES = {{"businessPhones", "BusinessPhone", "BusinessPhone2"},
            {"homePhones", "HomePhone", "HomePhone2"}, {"mobilePhone", "MobilePhone"}};
    /** Graph address properties and the EWS PhysicalAddresses keys. */
    static final String[][] ADDRESSES = {{"businessAddress", "Business"}, {"homeAddress", "Home"}, {"otherAddress", "Other"}};

    private final MailStore store;

    ItemWriter(MailStore store) {
        this.store = store;
    }

    /** The EWS element name of an item: its kind, and for messages the post class. */
    static String elementName(MailItem item) {
        return switch (item.getKind()) {
            case MESSAGE -> item.getItemClass() != null && item.getItemClass().startsWith("IPM.Post") ? "PostItem" : "Message";
            case EVENT -> "CalendarItem";
            case CONTACT -> "Contact";
            case CONTACT_GROUP -> "DistributionList";
        };
    }

    /**
     * Writes just the element with its id, as create, update and move answers do; type is the
     * element name, or null for the item's own.
     */
    static void writeIdOnly(Soap.Out out, MailItem item, String type) {
        out.start("t:" + (type == null ? elementName(item) : type));
        out.start("t:ItemId").attr("Id", item.getId()).attr("ChangeKey", item.getChangeKey()).end();
        out.end();
    }

    /**
     * Writes an item.
     *
     * @param full  GetItem's base set (body, attachments, recipients, members) rather than FindItem's
     * @param embedded an item inside an item attachment: no id and no folder
     */
    void write(Soap.Out out, MailItem item, Shape shape, boolean full, boolean embedded) {
        String name = "t:" + elementName(item);
        ItemKind kind = item.getKind();
        JsonNode p = item.getProps();
        out.start(name);
        if (shape.wants("item:MimeContent", false)) {
            byte[] mime = kind == ItemKind.MESSAGE ? MimeWriter.write(item) : MimeWriter.write(item.getProps(), List.of());
            out.start("t:MimeContent").attr("CharacterSet", "UTF-8").text(Base64.getEncoder().encodeToString(mime)).end();
        }
        if (!embedded) {
            out.start("t:ItemId").attr("Id", item.getId()).attr("ChangeKey", item.getChangeKey()).end();
            if (shape.wants("item:ParentFolderId", true)) {
                out.start("t:ParentFolderId").attr("Id", item.getFolderId()).end();
            }
        }
        if (shape.wants("item:ItemClass", true)) {
            out.element("t:ItemClass", item.getItemClass());
        }
        if (shape.wants("item:Subject", true)) {
            out.element("t:Subject", item.getSubject());
        }
        if (shape.wants("item:Sensitivity", true)) {
            out.element("t:Sensitivity", capitalise(p.path("sensitivity").asText("normal")));
        }
        if (shape.wants("item:Body", full)) {
            writeBody(out, item);
        }
        if (shape.wants("item:Attachments", full) && !embedded) {
            writeAttachmentList(out, item);
        }
        Instant created = item.getCreated() == null ? Instant.now() : item.getCreated();
        if (shape.wants("item:DateTimeReceived", true)) {
            out.element("t:DateTimeReceived", ExtendedProps.time(p.path("receivedDateTime").asText(null), created));
        }
        if (shape.wants("item:Size", true)) {
            out.element("t:Size", item.size());
        }
        List<String> categories = strings(p.path("categories"));
        if (shape.wants("item:Categories", true) && !categories.isEmpty()) {
            out.start("t:Categories");
            categories.forEach(c -> out.element("t:String", c));
            out.end();
        }
        if (shape.wants("item:Importance", true)) {
            out.element("t:Importance", capitalise(p.path("importance").asText("normal")));
        }
        boolean draft = p.path("isDraft").asBoolean(false);
        // IsSubmitted, IsFromMe and IsResend are written as fixed false here, while Exchange
        // reports each from the item's state. IsFromMe therefore stays false even for mail the
        // mailbox owner sent.
        if (shape.wants("item:IsSubmitted", true)) {
            out.element("t:IsSubmitted", false);
        }
        if (shape.wants("item:IsDraft", true)) {
            out.element("t:IsDraft", draft);
        }
        if (shape.wants("item:IsFromMe", true)) {
            out.element("t:IsFromMe", false);
        }
        if (shape.wants("item:IsResend", true)) {
            out.element("t:IsResend", false);
        }
        if (shape.wants("item:IsUnmodified", true)) {
            out.element("t:IsUnmodified", !draft);
        }
        if (shape.wants("item:DateTimeSent", true)) {
            out.element("t:DateTimeSent", ExtendedProps.time(p.path("sentDateTime").asText(null), created));
        }
        if (shape.wants("item:DateTimeCreated", true)) {
            out.element("t:DateTimeCreated", Soap.formatTime(created));
        }
        boolean event = kind == ItemKind.EVENT;
        if (shape.wants("item:ReminderIsSet", true)) {
            out.element("t:ReminderIsSet", p.path("isReminderOn").asBoolean(event));
        }
        if (shape.wants("item:ReminderMinutesBeforeStart", true)) {
            out.element("t:ReminderMinutesBeforeStart", p.path("reminderMinutesBeforeStart").asInt(event ? 15 : 0));
        }
        if (kind == ItemKind.MESSAGE) {
            if (shape.wants("item:DisplayCc", true)) {
                out.element("t:DisplayCc", displayNames(p.path("ccRecipients")));
            }
            if (shape.wants("item:DisplayTo", true)) {
                out.element("t:DisplayTo", displayNames(p.path("toRecipients")));
            }
        }
        if (shape.wants("item:HasAttachments", true)) {
            out.element("t:HasAttachments", item.hasAttachments());
        }
        for (String id : shape.extended) {
            String value = ExtendedProps.itemValue(item, id);
            if (value != null) {
                out.start("t:ExtendedProperty");
                ExtendedProps.writeFieldUri(out, id);
                out.element("t:Value", value).end();
            }
        }
        if (shape.wants("item:Culture", true)) {
            // Culture is always en-US in this stub. Exchange returns the culture stored with the
            // item.
            out.element("t:Culture", "en-US");
        }
        if (shape.wants("item:LastModifiedTime", true)) {
            out.element("t:LastModifiedTime", Soap.formatTime(item.getLastModified() == null ? created : item.getLastModified()));
        }
        if (shape.wants("item:IsAssociated", true)) {
            // IsAssociated is always false here. Exchange sets it true for folder-associated
            // (hidden) items.
            out.element("t:IsAssociated", false);
        }
        if (kind == ItemKind.MESSAGE && shape.wants("item:ConversationId", true) && p.hasNonNull("conversationId")) {
            out.start("t:ConversationId").attr("Id", p.get("conversationId").asText()).end();
        }
        switch (kind) {
            case MESSAGE -> {
                if ("t:PostItem".equals(name)) {
                    writePost(out, item, shape);
                } else {
                    writeMessage(out, item, shape, full);
                }
            }
            case EVENT -> writeEvent(out, item, shape, full);
            case CONTACT -> writeContact(out, item, shape);
            case CONTACT_GROUP -> writeGroup(out, item, shape, full);
        }
        out.end();
    }

    // ---------------------------------------------------------------- kinds

    private void writeMessage(Soap.Out out, MailItem item, Shape shape, boolean full) {
        JsonNode p = item.getProps();
        JsonNode sender = p.hasNonNull("sender") ? p.get("sender") : p.path("from");
        if (shape.wants("message:Sender", true)) {
            writeMailboxElement(out, "t:Sender", sender);
        }
        if (shape.wants("message:ToRecipients", full)) {
            writeRecipients(out, "t:ToRecipients", p.path("toRecipients"));
        }
        if (shape.wants("message:CcRecipients", full)) {
            writeRecipients(out, "t:CcRecipients", p.path("ccRecipients"));
        }
        if (shape.wants("message:BccRecipients", full)) {
            writeRecipients(out, "t:BccRecipients", p.path("bccRecipients"));
        }
        if (shape.wants("message:IsReadReceiptRequested", true)) {
            out.element("t:IsReadReceiptRequested", p.path("isReadReceiptRequested").asBoolean(false));
        }
        if (shape.wants("message:IsDeliveryReceiptRequested", true)) {
            out.element("t:IsDeliveryReceiptRequested", p.path("isDeliveryReceiptRequested").asBoolean(false));
        }
        if (shape.wants("message:ConversationTopic", true)) {
            out.element("t:ConversationTopic", item.getSubject());
        }
        if (shape.wants("message:From", true)) {
            writeMailboxElement(out, "t:From", p.path("from"));
        }
        if (shape.wants("message:InternetMessageId", true)) {
            out.element("t:InternetMessageId", p.path("internetMessageId").asText(null));
        }
        if (shape.wants("message:IsRead", true)) {
            out.element("t:IsRead", p.path("isRead").asBoolean(true));
        }
        if (shape.wants("message:ReplyTo", full)) {
            writeRecipients(out, "t:ReplyTo", p.path("replyTo"));
        }
    }

    private void writePost(Soap.Out out, MailItem item, Shape shape) {
        JsonNode p = item.getProps();
        if (shape.wants("message:ConversationTopic", true)) {
            out.element("t:ConversationTopic", item.getSubject());
        }
        if (shape.wants("message:From", true)) {
            writeMailboxElement(out, "t:From", p.path("from"));
        }
        if (shape.wants("message:InternetMessageId", true)) {
            out.element("t:InternetMessageId", p.path("internetMessageId").asText(null));
        }
        if (shape.wants("message:IsRead", true)) {
            out.element("t:IsRead", p.path("isRead").asBoolean(true));
        }
        if (shape.wants("postitem:PostedTime", true)) {
            out.element("t:PostedTime", ExtendedProps.time(p.path("sentDateTime").asText(null), item.getCreated() == null ? Instant.now() : item.getCreated()));
        }
        if (shape.wants("message:Sender", true)) {
            writeMailboxElement(out, "t:Sender", p.hasNonNull("sender") ? p.get("sender") : p.path("from"));
        }
    }

    private void writeEvent(Soap.Out out, MailItem item, Shape shape, boolean full) {
        JsonNode p = item.getProps();
        Instant start = eventTime(p.path("start"));
        Instant end = eventTime(p.path("end"));
        List<JsonNode> attendees = new ArrayList<>();
        p.path("attendees").forEach(attendees::add);
        boolean meeting = !attendees.isEmpty();
        boolean recurring = p.path("recurrence").isObject();
        if (shape.wants("calendar:UID", true)) {
            out.element("t:UID", p.path("iCalUId").asText(null));
        }
        if (shape.wants("calendar:Start", true) && start != null) {
            out.element("t:Start", Soap.formatTime(start));
        }
        if (shape.wants("calendar:End", true) && end != null) {
            out.element("t:End", Soap.formatTime(end));
        }
        if (shape.wants("calendar:IsAllDayEvent", true)) {
            out.element("t:IsAllDayEvent", p.path("isAllDay").asBoolean(false));
        }
        if (shape.wants("calendar:LegacyFreeBusyStatus", true)) {
            out.element("t:LegacyFreeBusyStatus", FREE_BUSY.getOrDefault(p.path("showAs").asText("busy"), "Busy"));
        }
        if (shape.wants("calendar:Location", true)) {
            out.element("t:Location", p.path("location").path("displayName").asText(null));
        }
        if (shape.wants("calendar:IsMeeting", true)) {
            out.element("t:IsMeeting", meeting);
        }
        if (shape.wants("calendar:IsCancelled", true)) {
            out.element("t:IsCancelled", p.path("isCancelled").asBoolean(false));
        }
        if (shape.wants("calendar:IsRecurring", true)) {
            out.element("t:IsRecurring", recurring);
        }
        if (shape.wants("calendar:MeetingRequestWasSent", true)) {
            // MeetingRequestWasSent is fixed at false. Exchange turns it true once invitations
            // have gone out.
            out.element("t:MeetingRequestWasSent", false);
        }
        if (shape.wants("calendar:IsResponseRequested", true)) {
            out.element("t:IsResponseRequested", p.path("responseRequested").asBoolean(true));
        }
        if (shape.wants("calendar:CalendarItemType", true)) {
            // Only RecurringMaster or Single is produced here. Exchange also returns Occurrence
            // and Exception for instances of a series.
            out.element("t:CalendarItemType", recurring ? "RecurringMaster" : "Single");
        }
        if (shape.wants("calendar:MyResponseType", true)) {
            // MyResponseType is always Organizer in this stub, even when the mailbox is only an
            // attendee. Exchange gives the owner's own response.
            out.element("t:MyResponseType", "Organizer");
        }
        if (shape.wants("calendar:Organizer", true)) {
            JsonNode organizer = p.path("organizer");
            if (organizer.isMissingNode()) {
                MailUser owner = ownerOf(item);
                organizer = owner == null ? organizer : MailStore.JSON.createObjectNode().set("emailAddress",
                        MailStore.JSON.createObjectNode().put("name", owner.getDisplayName()).put("address", owner.getMail()));
            }
            writeMailboxElement(out, "t:Organizer", organizer);
        }
        for (String[] type : new String[][]{{"required", "t:RequiredAttendees"}, {"optional", "t:OptionalAttendees"}, {"resource", "t:Resources"}}) {
            List<JsonNode> ofType = attendees.stream().filter(a -> type[0].equals(a.path("type").asText("required"))).toList();
            if (shape.wants("calendar:" + type[1].substring(2), full) && !ofType.isEmpty()) {
                out.start(type[1]);
                for (JsonNode a : ofType) {
                    out.start("t:Attendee");
                    writeMailbox(out, a.path("emailAddress"));
                    out.element("t:ResponseType", RESPONSES.getOrDefault(a.path("status").path("response").asText("none"), "Unknown"));
                    out.end();
                }
                out.end();
            }
        }
        if (shape.wants("calendar:Duration", true) && start != null && end != null) {
            out.element("t:Duration", Duration.between(start, end).toString());
        }
        if (shape.wants("calendar:TimeZone", true)) {
            out.element("t:TimeZone", p.path("originalStartTimeZone").asText(p.path("start").path("timeZone").asText("UTC")));
        }
        if (shape.wants("calendar:AppointmentSequenceNumber", true)) {
            // The sequence number stays 0 here. Exchange raises it as the meeting is updated.
            out.element("t:AppointmentSequenceNumber", 0);
        }
        if (shape.wants("calendar:AppointmentState", true)) {
            out.element("t:AppointmentState", meeting ? 1 : 0);
        }
        if (shape.wants("calendar:Recurrence", full) && recurring) {
            Recurrences.write(out, p.get("recurrence"));
        }
        if (shape.wants("calendar:AllowNewTimeProposal", true)) {
            out.element("t:AllowNewTimeProposal", p.path("allowNewTimeProposals").asBoolean(true));
        }
        if (shape.wants("calendar:IsOnlineMeeting", true)) {
            out.element("t:IsOnlineMeeting", p.path("isOnlineMeeting").asBoolean(false));
        }
    }

    private void writeContact(Soap.Out out, MailItem item, Shape shape) {
        JsonNode p = item.getProps();
        textElement(out, shape, p, "contacts:FileAs", "fileAs");
        textElement(out, shape, p, "contacts:DisplayName", "displayName");
        textElement(out, shape, p, "contacts:GivenName", "givenName");
        textElement(out, shape, p, "contacts:Initials", "initials");
        textElement(out, shape, p, "contacts:MiddleName", "middleName");
        textElement(out, shape, p, "contacts:Nickname", "nickName");
        if (shape.wants("contacts:CompleteName", true)) {
            out.start("t:CompleteName");
            out.element("t:Title", p.path("title").asText(null));
            out.element("t:FirstName", p.path("givenName").asText(null));
            out.element("t:MiddleName", p.path("middleName").asText(null));
            out.element("t:LastName", p.path("surname").asText(null));
            out.element("t:Suffix", p.path("generation").asText(null));
            out.element("t:FullName", p.path("displayName").asText(null));
            out.element("t:YomiFirstName", p.path("yomiGivenName").asText(null));
            out.element("t:YomiLastName", p.path("yomiSurname").asText(null));
            out.end();
        }
        textElement(out, shape, p, "contacts:CompanyName", "companyName");
        if (shape.wants("contacts:EmailAddresses", true) && p.path("emailAddresses").size() > 0) {
            out.start("t:EmailAddresses");
            int n = 1;
            for (JsonNode e : p.path("emailAddresses")) {
                if (n > 3) {
                    break;
                }
                out.start("t:Entry").attr("Key", "EmailAddress" + n++).attr("Name", e.path("name").asText(null))
                        .attr("RoutingType", "SMTP").attr("MailboxType", "Contact").text(e.path("address").asText("")).end();
            }
            out.end();
        }
        if (shape.wants("contacts:PhysicalAddresses", true)) {
            List<String[]> present = new ArrayList<>();
            for (String[] a : ADDRESSES) {
                if (p.path(a[0]).size() > 0) {
                    present.add(a);
                }
            }
            if (!present.isEmpty()) {
                out.start("t:PhysicalAddresses");
                for (String[] a : present) {
                    JsonNode addr = p.path(a[0]);
                    out.start("t:Entry").attr("Key", a[1]);
                    out.element("t:Street", addr.path("street").asText(null));
                    out.element("t:City", addr.path("city").asText(null));
                    out.element("t:State", addr.path("state").asText(null));
                    out.element("t:CountryOrRegion", addr.path("countryOrRegion").asText(null));
                    out.element("t:PostalCode", addr.path("postalCode").asText(null));
                    out.end();
                }
                out.end();
            }
        }
        if (shape.wants("contacts:PhoneNumbers", true)) {
            List<String[]> numbers = new ArrayList<>();
            for (String[] phone : PHONES) {
                JsonNode v = p.path(phone[0]);
                List<String> list = v.isArray() ? strings(v) : (v.isTextual() ? List.of(v.asText()) : List.of());
                for (int i = 0; i < list.size() && i + 1 < phone.length; i++) {
                    numbers.add(new String[]{phone[i + 1], list.get(i)});
                }
            }
            if (!numbers.isEmpty()) {
                out.start("t:PhoneNumbers");
                numbers.forEach(n -> out.start("t:Entry").attr("Key", n[0]).text(n[1]).end());
                out.end();
            }
        }
        textElement(out, shape, p, "contacts:AssistantName", "assistantName");
        if (shape.wants("contacts:Birthday", true) && p.hasNonNull("birthday")) {
            out.element("t:Birthday", ExtendedProps.time(p.get("birthday").asText(), Instant.EPOCH));
        }
        textElement(out, shape, p, "contacts:BusinessHomePage", "businessHomePage");
        List<String> children = strings(p.path("children"));
        if (shape.wants("contacts:Children", true) && !children.isEmpty()) {
            out.start("t:Children");
            children.forEach(c -> out.element("t:String", c));
            out.end();
        }
        textElement(out, shape, p, "contacts:Department", "department");
        textElement(out, shape, p, "contacts:Generation", "generation");
        List<String> im = strings(p.path("imAddresses"));
        if (shape.wants("contacts:ImAddresses", true) && !im.isEmpty()) {
            out.start("t:ImAddresses");
            for (int i = 0; i < im.size() && i < 3; i++) {
                out.start("t:Entry").attr("Key", "ImAddress" + (i + 1)).text(im.get(i)).end();
            }
            out.end();
        }
        textElement(out, shape, p, "contacts:JobTitle", "jobTitle");
        textElement(out, shape, p, "contacts:Manager", "manager");
        textElement(out, shape, p, "contacts:OfficeLocation", "officeLocation");
        textElement(out, shape, p, "contacts:Profession", "profession");
        textElement(out, shape, p, "contacts:SpouseName", "spouseName");
        textElement(out, shape, p, "contacts:Surname", "surname");
        if (shape.wants("contacts:WeddingAnniversary", true) && p.hasNonNull("weddingAnniversary")) {
            out.element("t:WeddingAnniversary", ExtendedProps.time(p.get("weddingAnniversary").asText(), Instant.EPOCH));
        }
        if (shape.wants("contacts:HasPicture", true)) {
            out.element("t:HasPicture", item.getPhoto() != null);
        }
    }

    private void writeGroup(Soap.Out out, MailItem item, Shape shape, boolean full) {
        JsonNode p = item.getProps();
        textElement(out, shape, p, "contacts:DisplayName", "displayName");
        if (shape.wants("contacts:FileAs", true)) {
            out.element("t:FileAs", p.path("fileAs").asText(p.path("displayName").asText("")));
        }
        if (shape.wants("distributionlist:Members", full)) {
            out.start("t:Members");
            for (JsonNode m : p.path("members")) {
                out.start("t:Member").attr("Key", m.path("key").asText(null));
                out.start("t:Mailbox");
                out.element("t:Name", m.path("name").asText(null));
                out.element("t:EmailAddress", m.path("address").asText(null));
                out.element("t:RoutingType", m.path("routingType").asText("SMTP"));
                out.element("t:MailboxType", m.path("mailboxType").asText("OneOff"));
                out.end();
                // Every member gets Status Normal in this stub. Exchange can also report Demoted
                // or Unrecognized members.
                out.element("t:Status", "Normal");
                out.end();
            }
            out.end();
        }
    }

    // ---------------------------------------------------------------- parts

    private void writeBody(Soap.Out out, MailItem item) {
        JsonNode p = item.getProps();
        String content;
        boolean html;
        if (item.getKind() == ItemKind.CONTACT) {
            content = p.path("personalNotes").asText("");
            html = false;
        } else {
            content = item.getBodyContent();
            html = item.isHtmlBody();
        }
        // IsTruncated is always false and the whole content is sent. Exchange can cut the body
        // short when the request limits its size.
        out.start("t:Body").attr("BodyType", html ? "HTML" : "Text").attr("IsTruncated", "false").text(content).end();
    }

    /** The attachment list of GetItem: metadata only, and a contact's photo as Exchange shows it. */
    private void writeAttachmentList(Soap.Out out, MailItem item) {
        List<MailAttachment> list = item.getAttachments().stream().filter(a -> a.getType() != MailAttachment.Type.REFERENCE).toList();
        if (list.isEmpty() && item.getPhoto() == null) {
            return;
        }
        out.start("t:Attachments");
        for (MailAttachment a : list) {
            Attachments.writeAttachment(out, item, a, false, null, this);
        }
        if (item.getPhoto() != null) {
            Attachments.writePhoto(out, item, false);
        }
        out.end();
    }

    private static void writeRecipients(Soap.Out out, String element, JsonNode recipients) {
        if (recipients.size() == 0) {
            return;
        }
        out.start(element);
        recipients.forEach(r -> writeMailbox(out, r.path("emailAddress")));
        out.end();
    }

    /** An element holding one t:Mailbox, e.g. t:From; nothing when there is no address. */
    private void writeMailboxElement(Soap.Out out, String element, JsonNode recipient) {
        JsonNode email = recipient.path("emailAddress");
        if (email.path("address").asText("").isEmpty()) {
            return;
        }
        out.start(element);
        writeMailbox(out, email);
        out.end();
    }

    private static void writeMailbox(Soap.Out out, JsonNode emailAddress) {
        out.start("t:Mailbox");
        out.element("t:Name", emailAddress.path("name").asText(null));
        out.element("t:EmailAddress", emailAddress.path("address").asText(null));
        // Every mailbox here gets RoutingType SMTP and MailboxType OneOff. Exchange reports
        // Mailbox, PublicDL, Contact and other types according to what the address resolves to.
        out.element("t:RoutingType", "SMTP");
        out.element("t:MailboxType", "OneOff");
        out.end();
    }

    private static void textElement(Soap.Out out, Shape shape, JsonNode p, String fieldUri, String graphName) {
        if (shape.wants(fieldUri, true) && p.hasNonNull(graphName) && !p.get(graphName).asText().isEmpty()) {
            out.element("t:" + fieldUri.substring(fieldUri.indexOf(':') + 1), p.get(graphName).asText());
        }
    }

    private MailUser ownerOf(MailItem item) {
        for (MailUser u : store.getUsers()) {
            if (u.getMailbox() != null && u.getMailbox().item(item.getId()) == item) {
                return u;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- values

    /** A Graph dateTimeTimeZone as an instant; zone names Java does not know are read as UTC. */
    static Instant eventTime(JsonNode dateTimeTimeZone) {
        String text = dateTimeTimeZone.path("dateTime").asText(null);
        if (text == null) {
            return null;
        }
        ZoneId zone;
        try {
            zone = ZoneId.of(dateTimeTimeZone.path("timeZone").asText("UTC"));
        } catch (RuntimeException e) {
            zone = ZoneOffset.UTC;
        }
        try {
            return LocalDateTime.parse(text).atZone(zone).toInstant();
        } catch (DateTimeParseException e) {
            return ItemJson.parseInstant(text);
        }
    }

    static String capitalise(String s) {
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    static List<String> strings(JsonNode array) {
        List<String> list = new ArrayList<>();
        if (array.isArray()) {
            array.forEach(n -> list.add(n.asText()));
        }
        return list;
    }

    private static String displayNames(JsonNode recipients) {
        List<String> names = new ArrayList<>();
        recipients.forEach(r -> names.add(r.path("emailAddress").path("name").asText(r.path("emailAddress").path("address").asText(""))));
        return String.join("; ", names);
    }
}
