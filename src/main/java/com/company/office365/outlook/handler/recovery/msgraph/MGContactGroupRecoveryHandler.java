/*
 * Restores an Outlook contact group to a Microsoft 365 mailbox through Microsoft Graph. The group
 * becomes a plain-text email in a target mail folder, and its members go into one or more CSV
 * attachments. The static entry points build a handler that holds the target ids, backup point,
 * source folder row and member rows, then pass it to Handler.handle with the session factory.
 * voidHandle builds every CSV part in memory first. It then creates the message with one request
 * and adds each attachment with a further request to that message's attachments path. If a step
 * fails after the message exists, the message is removed and a CommonException naming the group is
 * thrown.
 */
package com.company.office365.outlook.handler.recovery.msgraph;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.handler.Handler;
import com.company.core.handler.VoidHandler;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.Body;
import com.company.office365.outlook.gate.model.item.BodyType;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;

/**
 * Each instance serves one contact group; all its state is fixed at construction and read by
 * voidHandle.
 */
public class MGContactGroupRecoveryHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {

    private static final String CSV_EXTENSION = ".csv";
    private static final String CSV_CONTENT_TYPE = "text/csv";
    private static final String CSV_HEADER = "Title,First Name,Middle Name,Last Name,Suffix,Company,Department,Job Title," +
        "Business Street,Business Street 2,Business Street 3,Business City,Business State," +
        "Business Postal Code,Business Country/Region,Home Street,Home Street 2,Home Street 3," +
        "Home City,Home State,Home Postal Code,Home Country/Region,Other Street,Other Street 2," +
        "Other Street 3,Other City,Other State,Other Postal Code,Other Country/Region," +
        "Assistant's Phone,Business Fax,Business Phone,Business Phone 2,Callback," +
        "Car Phone,Company Main Phone,Home Fax,Home Phone,Home Phone 2," +
        "ISDN,Mobile Phone,Other Fax,Other Phone,Pager," +
        "Primary Phone,Radio Phone,TTY/TDD Phone,Telex,Account," +
        "Anniversary,Assistant's Name,Billing Information,Birthday,Business Address PO Box," +
        "Categories,Children,Directory Server,E-mail Address,E-mail Type," +
        "E-mail Display Name,E-mail 2 Address,E-mail 2 Type,E-mail 2 Display Name,E-mail 3 Address," +
        "E-mail 3 Type,E-mail 3 Display Name,Gender,Government ID Number,Hobby," +
        "Home Address PO Box,Initials,Internet Free Busy,Keywords,Language," +
        "Location,Manager's Name,Mileage,Notes,Office Location," +
        "Organizational ID Number,Other Address PO Box,Priority,Private,Profession," +
        "Referred By,Sensitivity,Spouse,User 1,User 2," +
        "User 3,User 4,Web Page";

    /**
     * Matches the 92 comma-separated names in CSV_HEADER. The column indexes below are zero-based
     * into that list, so 1 is First Name, 57 is E-mail Address and 59 is E-mail Display Name.
     */
    private static final int CSV_COLUMN_COUNT = 92;
    private static final int CSV_FIRST_NAME_COLUMN = 1;
    private static final int CSV_EMAIL_ADDRESS_COLUMN = 57;
    private static final int CSV_EMAIL_DISPLAY_NAME_COLUMN = 59;
    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes of raw CSV per part; Base64 encoding in
     * createMembersCsvAttachments adds a third, to about 4 MiB of text.
     */
    private static final int MAX_CSV_ATTACHMENT_SIZE = 3 * 1024 * 1024;
    /**
     * Produces 16 characters; used for both the subject time and the backup timestamp in the body.
     */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm";
    private static final String DEFAULT_CONTACT_GROUP_NAME = "Contact Group";
    private static final String RECOVERY_FIXED_TEXT =
        "This Outlook Contact Group could not be restored directly to Microsoft 365 when the Microsoft Graph API is used. " +
            "The Contact Group members are listed in the attached CSV file or files.\r\n\r\n" +
            "If you import a CSV file, Outlook adds the members to your contacts as individual contacts. " +
            "Outlook does not recreate the Contact Group.\r\n\r\n" +
            "To recreate the Contact Group, do the steps below:\r\n" +
            "1. Save the attached CSV file or files.\r\n" +
            "2. Import each saved CSV file into your Outlook contacts.\r\n" +
            "3. In Outlook, create a new Contact Group. Give it the Contact Group display name shown above.\r\n" +
            "4. Add the imported contacts to the new Contact Group, then save the Contact Group.";

    private final String targetMailboxId;
    private final String targetParentFolderId;
    private final PointRow pointRow;
    private final FolderRow sourceFolderRow;
    /**
     * May be null; the CSV building and the member count both treat null like an empty list.
     */
    private final List<ContactRow> members;

    public MGContactGroupRecoveryHandler(String targetMailboxId, String targetParentFolderId, PointRow pointRow,
                                         FolderRow sourceFolderRow, List<ContactRow> members) {
        this.targetMailboxId = targetMailboxId;
        this.targetParentFolderId = targetParentFolderId;
        this.pointRow = pointRow;
        this.sourceFolderRow = sourceFolderRow;
        this.members = members;
    }

    public static void restoreContactGroupFull(OutlookSessionFactory<?, ?> sessionFactory, String targetMailboxId,
                                               String targetParentFolderId, PointRow pointRow, List<String> allPointIds,
                                               FolderRow sourceContactGroup, boolean lastItem) {
        // Calls with lastItem false return without doing anything; only the call with lastItem
        // true loads the members and restores the group.
        if (!lastItem) {
            return;
        }

        // Members are loaded recursively through the contact DAO by the group's folder id, plus a
        // condition built from Status.DELETE on column 15 and the given backup point ids on column
        // 8.
        ContactRow contactFilter = new ContactRow();
        contactFilter.setFolderId(sourceContactGroup.getId());
        contactFilter.setColumnValue(15, Condition.create(Status.DELETE));
        contactFilter.setColumnValue(8, allPointIds);

        List<ContactRow> members = sessionFactory.getDaoFactory().getContactDao().getRecursive(
            contactFilter, DaoCriteria.newBuilder()
        );

        restoreContactGroup(sessionFactory, targetMailboxId, targetParentFolderId, pointRow, sourceContactGroup, members);
    }

    public static void restoreContactGroup(OutlookSessionFactory<?, ?> sessionFactory, String targetMailboxId,
                                           String targetParentFolderId, PointRow pointRow, FolderRow sourceFolderRow,
                                           List<ContactRow> members) {
        MGContactGroupRecoveryHandler handler = new MGContactGroupRecoveryHandler(
            targetMailboxId, targetParentFolderId, pointRow, sourceFolderRow, members
        );
        Handler.handle(handler, sessionFactory);
    }

    @Override
    protected void voidHandle() {
        getSessionFactory().info("Recovery contact group as recovery email (MS Graph): {}, parentFolderId={}",
            sourceFolderRow, targetParentFolderId);
        // A null display name becomes empty, so later steps always get a non-null, trimmed name.
        // An empty name makes the CSV file names fall back to DEFAULT_CONTACT_GROUP_NAME.
        String contactGroupName = CommonUtils.valueOrEmpty(sourceFolderRow.getDisplayName()).trim();
        // Graph path users/{mailbox}/mailFolders/{folder}/messages; the attachment and delete
        // paths are built by appending to it.
        String messagesPath = String.join("/", "users", targetMailboxId, "mailFolders",
            targetParentFolderId, "messages");
        // Declared outside the try so the catch can tell whether a message exists on the server
        // and needs removing.
        Message createdMessage = null;

        try {
            String sourceMailbox = resolveSourceMailbox();
            String targetMailboxMail = resolveTargetMailboxMail();
            String targetMailboxName = resolveTargetMailboxName(targetMailboxMail);
            DateTime recoveryTime = DateTime.now();
            // Built before any request, so a member row too large for one part fails the recovery
            // before anything is created in the mailbox.
            List<byte[]> csvParts = buildMembersCsvParts(members);

            Message message = new Message();
            message.setSubject(buildSubject(contactGroupName, sourceMailbox, recoveryTime));
            // Sender and the single recipient are both the target mailbox, with the same resolved
            // address and name.
            message.setFrom(buildRecipient(targetMailboxMail, targetMailboxName));

            message.setToRecipients(List.of(buildRecipient(targetMailboxMail, targetMailboxName)));
            Body body = new Body();
            body.setContentType(BodyType.TEXT);
            body.setContent(buildBody(contactGroupName, sourceMailbox, formatBackupTimestamp()));
            message.setBody(body);

            // message flags (read), submit time and delivery time
            List<ExtendedProperty> singleProperties = new ArrayList<>();
            singleProperties.add(new ExtendedProperty(OutlookUtil.pidTag(OutlookUtil.PID_TAG_MESSAGE_FLAGS), 1));
            singleProperties.add(new ExtendedProperty(OutlookUtil.pidTag(OutlookUtil.PID_TAG_CLIENT_SUBMIT_TIME, "SystemTime"), recoveryTime));
            singleProperties.add(new ExtendedProperty(OutlookUtil.pidTag(OutlookUtil.PID_TAG_MESSAGE_DELIVERY_TIME, "SystemTime"), recoveryTime));
            // Stores the source folder's external id on the message under the property id supplied
            // by OutlookUtil.
            singleProperties.add(new ExtendedProperty(OutlookUtil.getOriginalExternalIdPropertyId(),
                sourceFolderRow.getExternalId()));
            message.setSingleValueExtendedProperties(singleProperties);

            // Posts the message as an object body with a one-minute read timeout; the returned
            // message supplies the id that the attachment requests need.
            GateCriteria criteria = Office365Util.createCriteriaV1(messagesPath)
                .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
                .setBody(message, BodyFormat.OBJECT);
            createdMessage = getSessionFactory().getGateFactory().getMessageGate().create(criteria);

            createMembersCsvAttachments(messagesPath, createdMessage.getId(), contactGroupName, csvParts);
            int memberCount = members == null ? 0 : members.size();
            // Counts at least one processed item even for an empty group: 0 members adds 1, and 12
            // members adds 12.
            getSessionFactory().getDetailedContacts().getProcessedCount().addAndGet(Math.max(1, memberCount));
            getSessionFactory().info("Created recovery email for contact list \"{}\" with {} member(s) and {} CSV attachment(s) " +
                    "in \"Contact Groups\".", contactGroupName, memberCount, csvParts.size());
        } catch (Exception ex) {
            // Only a created message with an id is removed; a failure before or during create
            // leaves nothing to delete.
            if (createdMessage != null && StringUtils.notEmpty(createdMessage.getId())) {
                removeIncompleteRecoveryEmail(messagesPath, createdMessage.getId(), contactGroupName, ex);
            }
            // Cleanup never changes the outcome: the original failure is always rethrown, wrapped
            // with the group name.
            throw buildRecoveryFailure(contactGroupName, ex);
        }
    }

    private void removeIncompleteRecoveryEmail(String messagesPath, String createdMessageId, String contactGroupName,
                                               Exception recoveryFailure) {
        try {
            String messagePath = String.join("/", messagesPath, createdMessageId);
            GateCriteria criteria = Office365Util.createCriteriaV1(messagePath);
            getSessionFactory().getGateFactory().getMessageGate().remove(criteria);
            getSessionFactory().info("Removed incomplete recovery email for Contact Group \"{}\".", contactGroupName);
        } catch (Exception cleanupFailure) {
            // The cleanup error is attached to the original failure rather than thrown, so the
            // caller still sees why the recovery failed even though the message may remain in the
            // mailbox.
            recoveryFailure.addSuppressed(cleanupFailure);
            CommonException.ignore(cleanupFailure);
            getSessionFactory().warn("Unable to remove incomplete recovery email for Contact Group \"{}\".",
                contactGroupName);
        }
    }

    /**
     * Builds 'Failed to recover Contact Group "X" completely' and appends ': <cause message>' when
     * the cause has one. The same text is passed as both message and description, with the cause
     * kept.
     */
    private static CommonException buildRecoveryFailure(String contactGroupName, Exception failure) {
        String message = String.format("Failed to recover Contact Group \"%s\" completely", contactGroupName);
        if (StringUtils.notEmpty(failure.getMessage())) {
            message += ": " + failure.getMessage();
        }
        return CommonException.buildWithDescription(failure, message, message);
    }

    private void createMembersCsvAttachments(String messagesPath, String createdMessageId, String contactGroupName,
                                             List<byte[]> csvParts) {
        String attachmentsPath = String.join("/", messagesPath, createdMessageId, "attachments");
        // One POST per part, in order. A failure on any part stops the loop and propagates to
        // voidHandle, which then removes the message along with any attachments already added.
        for (int i = 0; i < csvParts.size(); i++) {
            Attachment<?> attachment = new Attachment<>();
            attachment.setType("#microsoft.graph.fileAttachment");
            attachment.setName(buildCsvName(contactGroupName, i + 1, csvParts.size()));
            attachment.setContentType(CSV_CONTENT_TYPE);
            // Graph file attachments carry their content as Base64 text, so the raw CSV bytes are
            // encoded here.
            attachment.setContentBytes(Base64.encodeBase64String(csvParts.get(i)));

            GateCriteria criteria = Office365Util.createCriteriaV1(attachmentsPath)
                .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
                .setBody(attachment, BodyFormat.OBJECT);
            getSessionFactory().getGateFactory().getAttachmentGate().create(criteria);
        }
    }

    private String resolveSourceMailbox() {
        // Prefers the cached source mailbox address, falls back to the cached name when the
        // address is missing or empty, and returns an empty string when neither is cached.
        Object cached = getSessionFactory().peekCachedValue("SOURCE_MAILBOX_MAIL_CACHE_KEY");
        if (cached == null || StringUtils.isEmpty(cached.toString())) {
            cached = getSessionFactory().peekCachedValue("SOURCE_MAILBOX_NAME_CACHE_KEY");
        }
        return cached == null ? "" : cached.toString();
    }

    private String resolveTargetMailboxMail() {
        Object cached = getSessionFactory().peekCachedValue("TARGET_MAILBOX_MAIL_CACHE_KEY");
        String mail = cached == null ? null : cached.toString();
        // Falls back to the target mailbox id when no non-empty address is cached.
        return StringUtils.notEmpty(mail) ? mail : targetMailboxId;
    }

    private String resolveTargetMailboxName(String fallback) {
        Object cached = getSessionFactory().peekCachedValue("TARGET_MAILBOX_NAME_CACHE_KEY");
        String name = cached == null ? null : cached.toString();
        // Falls back to the caller's value, which voidHandle passes as the resolved target
        // address.
        return StringUtils.notEmpty(name) ? name : fallback;
    }

    private String formatBackupTimestamp() {
        // Returns empty when there is no backup point or it has no creation time; the body then
        // shows an empty Backup Timestamp line.
        if (pointRow == null || pointRow.getCreated() == null) {
            return "";
        }
        return DatetimeUtils.format(pointRow.getCreated(), DATE_TIME_PATTERN);
    }

    private static Contact buildRecipient(String address, String name) {
        EmailAddress emailAddress = new EmailAddress();
        emailAddress.setAddress(address);
        // An empty display name is replaced by the address itself.
        emailAddress.setName(StringUtils.notEmpty(name) ? name : address);

        Contact contact = new Contact();
        contact.setEmailAddress(emailAddress);
        return contact;
    }

    private static String buildSubject(String contactGroupName, String sourceMailbox, DateTime recoveryTime) {
        String prefix = "Recovered Contact Group - ";
        String suffix = String.format(" - %s - %s", sourceMailbox,
            DatetimeUtils.format(recoveryTime.toDate(), DATE_TIME_PATTERN));
        // The group name's budget is 255 minus the 26-character prefix and the suffix. With a
        // 7-character mailbox the suffix is 3 + 7 + 3 + 16 = 29 characters, which leaves 200.
        // Math.max keeps the budget at zero rather than negative when the mailbox text is very
        // long.
        int maxContactGroupNameLength = Math.max(0, 255 - prefix.length() - suffix.length());
        String limitedContactGroupName = StringUtils.correctValue(contactGroupName, "", maxContactGroupNameLength);
        // The whole subject goes through correctValue with 255 again, which also covers the case
        // where the prefix and suffix alone exceed that length.
        return StringUtils.correctValue(prefix + limitedContactGroupName + suffix, "", 255);
    }

    private static String buildBody(String contactGroupName, String sourceMailbox, String backupTimestamp) {
        StringBuilder sb = new StringBuilder();
        sb.append("Contact Group: ").append(contactGroupName).append("\r\n");
        sb.append("Source Mailbox: ").append(sourceMailbox).append("\r\n");
        sb.append("Backup Timestamp: ").append(backupTimestamp).append("\r\n\r\n");
        sb.append(RECOVERY_FIXED_TEXT);
        return sb.toString();
    }

    private static String buildCsvName(String contactGroupName) {
        // With a single part, the file is named after the group plus .csv.
        String name = StringUtils.notEmpty(contactGroupName) ? contactGroupName : DEFAULT_CONTACT_GROUP_NAME;
        return Office365Util.rename(name, CSV_EXTENSION, 255);
    }

    private static String buildCsvName(String contactGroupName, int partNumber, int partCount) {
        // With several parts, each name gets ' - Part i of n.csv', so part 2 of 3 for group Team
        // becomes 'Team - Part 2 of 3.csv' before rename applies the 255 bound.
        if (partCount == 1) {
            return buildCsvName(contactGroupName);
        }

        String name = StringUtils.notEmpty(contactGroupName) ? contactGroupName : DEFAULT_CONTACT_GROUP_NAME;
        String suffix = String.format(" - Part %d of %d%s", partNumber, partCount, CSV_EXTENSION);
        return Office365Util.rename(name, suffix, 255);
    }

    private static List<byte[]> buildMembersCsvParts(List<ContactRow> members) {
        // Every part starts with this header, so each attachment can be imported on its own.
        byte[] header = (CSV_HEADER + "\r\n").getBytes(StandardCharsets.UTF_8);
        List<byte[]> parts = new ArrayList<>();
        ByteArrayOutputStream currentPart = new ByteArrayOutputStream();
        currentPart.writeBytes(header);

        if (members != null) {
            for (ContactRow member : members) {
                byte[] row = buildMemberCsvRow(member).getBytes(StandardCharsets.UTF_8);
                // A row that cannot fit in a fresh part, even with only the header ahead of it,
                // can never be placed, so the whole recovery fails instead of splitting the row.
                if (header.length + row.length >= MAX_CSV_ATTACHMENT_SIZE) {
                    throw CommonException.build("A contact group member CSV row is too large for the Microsoft Graph " +
                        "attachment endpoint: {} bytes", row.length);
                }
                // start a new part, repeating the header, when the current one would grow too large
                if (currentPart.size() + row.length >= MAX_CSV_ATTACHMENT_SIZE) {
                    parts.add(currentPart.toByteArray());
                    currentPart = new ByteArrayOutputStream();
                    currentPart.writeBytes(header);
                }
                // The >= checks keep each part strictly below 3,145,728 bytes. With 3,145,000
                // bytes in the part, a 200-byte row fits (3,145,200), but an 800-byte row
                // (3,145,800) starts a new part first.
                currentPart.writeBytes(row);
            }
        }

        // The last part is always added, so an empty or null member list still yields one
        // header-only CSV.
        parts.add(currentPart.toByteArray());
        return parts;
    }

    private static String buildMemberCsvRow(ContactRow member) {
        // All 92 cells start empty, so the unused columns still produce the right number of
        // commas.
        String[] columns = new String[CSV_COLUMN_COUNT];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = "";
        }

        // The member's display name fills both First Name and E-mail Display Name; only these two
        // columns and E-mail Address are set.
        String displayName = csvCell(CommonUtils.valueOrEmpty(member.getDisplayName()));
        columns[CSV_FIRST_NAME_COLUMN] = displayName;
        columns[CSV_EMAIL_ADDRESS_COLUMN] = csvCell(CommonUtils.valueOrEmpty(member.getEmailAddress()));
        columns[CSV_EMAIL_DISPLAY_NAME_COLUMN] = displayName;

        return String.join(",", columns) + "\r\n";
    }

    private static String csvCell(String value) {
        String cell = value == null ? "" : value;
        // Values containing commas, quotes or line breaks are wrapped in quotes with inner quotes
        // doubled, so Smith, "Jr" becomes "Smith, ""Jr"""; other values pass through unchanged.
        if (cell.contains(",") || cell.contains("\"") || cell.contains("\n") || cell.contains("\r")) {
            cell = "\"" + cell.replace("\"", "\"\"") + "\"";
        }
        return cell;
    }
}
