/*
 * Restores backed-up Outlook mail messages into a target mailbox folder through Microsoft Graph,
 * one concurrent handler per message. restoreAllMessages pages through the stored message rows of
 * a source folder and queues a handler for each one. Each handler's executeConcurrentProcess loads
 * the recovery point, then restoreData runs in order: look for an existing copy, apply the
 * overwrite behaviour, build a Graph message from the stored blob and database rows, create it,
 * then restore the body and attachments. The pointRow and renamed fields carry state between these
 * steps, so they only work within a single handler run.
 */
package com.company.office365.outlook.handler.recovery.msgraph;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.Handler;
import com.company.core.handler.VoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.dao.model.data.RecipientType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.Body;
import com.company.office365.outlook.gate.model.item.BodyType;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.MSGraphUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.QueueUtils;
import com.company.controller.data.ExtendedInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import org.joda.time.DateTime;

/**
 * Runs as a queued concurrent task; each instance restores exactly one source message into one
 * target folder.
 */
public class MGMessageRecoveryHandler extends VoidHandler<OutlookSessionFactory<?, ?>> implements ConcurrentHandler {

    private final String targetMailboxId;
    private final Folder targetParentFolder;
    private final MessageRow sourceMessageRow;
    private final FolderRow sourceParentFolderRow;
    /**
     * Filled in by executeConcurrentProcess and read later when message and attachment blobs are
     * loaded, so the private restore methods need it to be set first.
     */
    private PointRow pointRow;
    /**
     * Set by checkBehavior when the RENAME path is taken; prepareMessageItem then leaves out the
     * original-id marker property.
     */
    private boolean renamed = false;

    public MGMessageRecoveryHandler(String targetMailboxId, FolderRow sourceParentFolderRow, Folder targetParentFolder, MessageRow sourceMessageRow) {
        this.targetMailboxId = targetMailboxId;
        this.sourceParentFolderRow = sourceParentFolderRow;
        this.targetParentFolder = targetParentFolder;
        this.sourceMessageRow = sourceMessageRow;
    }

    @Override
    public void executeConcurrentProcess() {
        // The recovery point is looked up from the message row's point id; without it neither the
        // message blob nor the attachment blobs can be read, so a missing point aborts the handler
        // with an exception.
        PointRow pointFilter = new PointRow();
        pointFilter.setId(sourceMessageRow.getPointId());
        this.pointRow = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getPointDao().get(pointFilter);
        if (Objects.isNull(pointRow)) {
            throw CommonException.build("RecoveryPoint not received \"%s\".", sourceMessageRow.getPointId());
        }

        restoreData();
        //delete message blob folder
        RepositoryUtil.deletedPreparedBlobs(getSessionFactory(), Collections.singletonList(sourceMessageRow), BlobPrefix.OFFICE365_MAIL);
    }

    /**
     * Queries message rows in pages and turns each row into a handler on the queue; the handlers
     * run later, so this method only reports how many were queued.
     */
    public static void restoreAllMessages(OutlookSessionFactory<?, ?> sessionFactory, String targetMailboxId, PointRow pointRow,
                                          List<String> allPointIds, FolderRow sourceParentFolderRow, Folder targetParentFolder,
                                          BlockingQueue<ConcurrentHandler> queue) {
        MessageRow messageFilter = new MessageRow();
        messageFilter.setFolderId(sourceParentFolderRow.getId());
        // status column
        messageFilter.setColumnValue(22, Condition.create(Status.DELETE));
        // point id column
        messageFilter.setColumnValue(20, allPointIds);

        // Stream repositories get smaller pages of 100 rows instead of 500, and each page's blobs
        // are preloaded before any of its handlers are queued.
        int criteriaLimit = ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory) ? 100 : 500;
        DaoCriteria.Builder builder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(criteriaLimit);
        int count = 0;
        // Paging stops only when a query returns an empty page. With a limit of 100 and 250
        // matching rows, the queries return 100, 100, 50 and then 0 rows, so four queries run and
        // count ends at 250.
        while (true) {
            List<MessageRow> messageRows = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getMessageDao()
                    .getRecursive(messageFilter, builder);
            // The offset moves forward right after each fetch, so the next pass reads the
            // following page whatever this page contains.
            builder.setOffset(Long.valueOf(builder.getOffset().longValue() + builder.getLimit().longValue()));
            if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
                OutlookUtil.preloadMessageRelatedBlobsForStreamRepo(sessionFactory, pointRow, messageRows);
            }
            for (MessageRow messageRow : messageRows) {
                MGMessageRecoveryHandler handler = new MGMessageRecoveryHandler(targetMailboxId, sourceParentFolderRow,
                        targetParentFolder, messageRow
                );
                // Each new handler is bound to the session factory before it is queued; everything
                // it does later goes through getSessionFactory().
                Handler.handle(handler, sessionFactory);
                QueueUtils.offer(handler, queue);
            }

            count += messageRows.size();
            if (messageRows.isEmpty()) {
                break;
            }
        }
        sessionFactory.info("Run recovery for {} emails", count);
    }

    private void restoreData() {
        // The order here matters: the existing-message check can rename the subject, so it has to
        // run before the restore item is built from the row.
        getSessionFactory().info("Original item: id=\"{}\", subject=\"{}\"", sourceMessageRow.getExternalId(), sourceMessageRow.getSubject());

        // try to find original message
        String basePath = String.join("/", "users", targetMailboxId, "mailFolders", targetParentFolder.getId(), "messages");
        // The lookup path uses the source message's id converted to Graph format; it only finds a
        // message when that id still exists in the target folder.
        String path = String.join("/", basePath, EwsUtil.convertToMsGraphFormat(sourceMessageRow.getExternalId()));
        Message sourceMessage = readMessageBlob(sourceMessageRow);
       
        GateCriteria criteria = Office365Util.createCriteriaV1(path).setReadTimeout((int) Constants.MILLIS_IN_MINUTE);

        Message message = tryToFindMessage(criteria);
        // A true result means the SKIP behaviour applied and nothing is created for this message.
        if (checkBehavior(basePath, message)) {
            return;
        }

        Message messageRestoreItem = prepareMessageItem(sourceMessageRow, sourceMessage);

        // Check max size for body (4 MiB)
        Body originalBody = null;
        // 4194304 bytes is 4 MiB, and the size is measured in bytes of the content string's
        // default encoding. For example, a 5 MiB HTML body is swapped for a short text placeholder
        // here and uploaded as an attachment once the message exists.
        if (Objects.nonNull(messageRestoreItem.getBody()) && CommonUtils.valueOrEmpty(messageRestoreItem.getBody().getContent()).getBytes().length > 4194304) {
            originalBody = messageRestoreItem.getBody();
            Body overwriteBody = new Body();
            overwriteBody.setContent("Due to technical limitations the text was saved into an attachment.");
            overwriteBody.setContentType(BodyType.TEXT);
            messageRestoreItem.setBody(overwriteBody);
        }

        // try to create message
        List<MailAttachmentRow> attachmentRows = getMailAttachments();
        // The create request posts to the folder's messages collection. Attachments were cleared
        // from the item, so they are added one by one afterwards.
        criteria = Office365Util.createCriteriaV1(basePath)
                .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
                .setBody(messageRestoreItem, BodyFormat.OBJECT);

        Message createdMessage = ((OutlookGateFactory) getSessionFactory().getGateFactory()).getMessageGate().create(criteria);
        // The processed counter goes up as soon as the message itself is created, before its
        // attachments are restored.
        getSessionFactory().getDetailedMessages().getProcessedCount().incrementAndGet();
        getSessionFactory().info("Successfully saved email \"{}\" to folder \"{}\"", createdMessage.getId(), targetParentFolder.getDisplayName());

        // The path is rebuilt from the id the server assigned, because follow-up calls must target
        // the newly created message, not the source id.
        path = String.join("/", basePath, createdMessage.getId());
        // If the body was replaced, recover the original body content as an attachment
        if (originalBody != null) {
            MSGraphUtil.recoverBodyContentAsAttachment(getSessionFactory(), path, originalBody);
        }
        
        restoreAttachment(String.join("/", path, "attachments"), attachmentRows);        
    }

    /**
     * Returns a message only if it sits in the target folder. The direct id lookup is tried only
     * for ORIGINAL recovery from a MAIL folder; in every other case, or when that lookup gives
     * nothing, the search falls back to the original-id extended property.
     */
    private Message tryToFindMessage(GateCriteria criteria) {
        // try to find exists original message
        getSessionFactory().info("Try to find original message: {}", sourceMessageRow.getExternalId());

        // try to find message by id
        Message message = null;
        RecoveryType recoveryType = RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory()));
        if (recoveryType == RecoveryType.ORIGINAL && FolderType.MAIL.equals(sourceParentFolderRow.getType())) {
            message = ((OutlookGateFactory) getSessionFactory().getGateFactory()).getMessageGate().get(criteria);
            // The id can resolve to a message that has since moved to another folder, and such a
            // match counts as not found.
            if (Objects.nonNull(message) && !Objects.equals(targetParentFolder.getId(), message.getParentFolderId())) {
                message = null;
            }
        }

        // try to find message by original external id property
        if (Objects.isNull(message)) {
            message = findMessageByOriginalExternalIdProperty();
        }

        // Applies the same folder rule to whatever the property search returned.
        if (Objects.nonNull(message) && !Objects.equals(targetParentFolder.getId(), message.getParentFolderId())) {
            message = null;
        }

        return message;
    }

    /**
     * Searches the target folder for messages whose single-value extended property with the
     * original-id property id matches the Graph-format source id. Only the first page the gate
     * returns is examined, and the first message in the target folder wins.
     */
    private Message findMessageByOriginalExternalIdProperty() {
        // try to find message by original external id property
        getSessionFactory().info("Try to find original message by \"pid\" property: {}", sourceMessageRow.getExternalId());
        String searchPath = String.join("/", "users", targetMailboxId, "mailFolders", targetParentFolder.getId(), "messages");
        String filter = String.format("singleValueExtendedProperties/Any(ep: ep/id eq '%s' and ep/value eq '%s')",
                OutlookUtil.getOriginalExternalIdPropertyId(),
                EwsUtil.convertToMsGraphFormat(sourceMessageRow.getExternalId()));
        GateCriteria searchCriteria = Office365Util.createCriteriaV1(searchPath)
                .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
                .setParam("$filter", filter);

        IteratorGate<Message> gate = ((OutlookGateFactory) getSessionFactory().getGateFactory()).getMessageGate().bind(searchCriteria);
        if (gate.hasNext()) {
            for (Message message : gate.next()) {
                if (Objects.equals(targetParentFolder.getId(), message.getParentFolderId())) {
                    return message;
                }
            }
        }

        return null;
    }

    /**
     * Loads the message row again by id and reads the serialized Graph Message stored for it at
     * this recovery point. The V3 flag, worked out from the point, selects the storage format.
     */
    private Message readMessageBlob(MessageRow messageRow) {
        return ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getFileDao()
                .read(((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getMessageDao().get(messageRow.getId()), pointRow, Message.class,
                        SessionUtil.isV3(getSessionFactory(), pointRow), BlobPrefix.OFFICE365_MAIL);
    }

    /**
     * Returns true only for SKIP. OVERWRITE permanently deletes the existing message and returns
     * false; if the delete fails, the switch falls into the RENAME branch. RENAME changes the
     * source row's subject and sets renamed.
     */
    private boolean checkBehavior(String basePath, Message message) {
        if (Objects.nonNull(message)) {
            getSessionFactory().info("Destination message exists!");
            OverwriteBehaviour overwriteBehaviour = OverwriteBehaviour.valueOf(ProtobufUtil.getRecoveryOverwriteBehavior(getSessionFactory()));
            switch (overwriteBehaviour) {
                case SKIP:
                    getSessionFactory().info("Skip message!");
                    return true;
                case OVERWRITE:
                    try {
                        getSessionFactory().info("Remove message!");
                        // The permanentDelete action is called as a POST through the gate's create
                        // method on the existing message's path.
                        GateCriteria removeCriteria = Office365Util.createCriteriaV1(String.join("/", basePath, message.getId(), "permanentDelete"))
                                .setReadTimeout((int) Constants.MILLIS_IN_MINUTE);
                        ((OutlookGateFactory) getSessionFactory().getGateFactory()).getMessageGate().create(removeCriteria);
                        return false;
                    } catch (Exception ignored) {
                        CommonException.ignore(ignored);
                        getSessionFactory().warn("Unable to delete message, go to rename");
                    }
                case RENAME:
                    // The new subject is limited to 255 characters; it is written back into
                    // sourceMessageRow, so prepareMessageItem picks it up.
                    String newMessageSubject = Office365Util.rename(sourceMessageRow.getSubject(), 255);
                    getSessionFactory().info("Rename message \"{}\" => \"{}\"!", sourceMessageRow.getSubject(), newMessageSubject);
                    sourceMessageRow.setSubject(newMessageSubject);
                    renamed = true;
                    return false;
            }

        } else {
            getSessionFactory().info("Destination message NOT exists!");
        }
        return false;
    }

    /**
     * Takes the message deserialized from the blob and overwrites or clears fields so it can be
     * posted as a new message. Flags, subject and importance come from the database row, and
     * recipients come from the blob or, if absent there, from recipient rows.
     */
    private Message prepareMessageItem(MessageRow messageRow, Message message) {
        RecipientRow recipientFilter = new RecipientRow();
        recipientFilter.setMessageId(messageRow.getId());
        // Recipient rows of every type for this message are loaded once and filtered per type
        // below.
        List<RecipientRow> recipientRows = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getRecipientDao().getRows(recipientFilter);

        // keep the type only for event messages
        if(!Objects.equals(message.getType(), "#microsoft.graph.eventMessageRequest") && !Objects.equals(message.getType(), "#microsoft.graph.eventMessage")){
            // Any other type value is removed from the create request; only the two event message
            // types keep theirs.
            message.setType(null);
        }
        message.setRead(messageRow.isRead());
        message.setSubject(messageRow.getSubject());
        message.setImportance(messageRow.getImportance());
        message.setHasAttachments(messageRow.hasAttachment());
        message.setReadReceiptRequested(messageRow.isReadReceiptRequested());
        message.setDeliveryReceiptRequested(messageRow.isDeliveryReceiptRequested());

        // fill recipients
        if (Objects.isNull(message.getToRecipients())) {
            message.setToRecipients(getRecipients(recipientRows, RecipientType.TO));
        } else {
            // Recipients already in the blob are kept, but each contact's plural emailAddresses
            // field is nulled, leaving only the single address.
            clearEmailAddresses(message.getToRecipients());
        }
        if (Objects.isNull(message.getCcRecipients())) {
            message.setCcRecipients(getRecipients(recipientRows, RecipientType.CC));
        } else {
            clearEmailAddresses(message.getCcRecipients());
        }
        if (Objects.isNull(message.getBccRecipients())) {
            message.setBccRecipients(getRecipients(recipientRows, RecipientType.BCC));
        } else {
            clearEmailAddresses(message.getBccRecipients());
        }
        if (Objects.isNull(message.getFrom())) {
            // From and sender take the first matching row, or null if there is none.
            message.setFrom(getRecipients(recipientRows, RecipientType.FROM).stream().findFirst().orElse(null));
        } else {
            clearEmailAddresses(List.of(message.getFrom()));
        }
        if (Objects.isNull(message.getSender())) {
            message.setSender(getRecipients(recipientRows, RecipientType.SENDER).stream().findFirst().orElse(null));
        } else {
            clearEmailAddresses(List.of(message.getSender()));
        }

        // fill properties
        List<ExtendedProperty> singleProperties = new ArrayList<>();
        // Drafts get neither the message flags nor the client submit time; a non-draft needs a
        // non-null sent date here, and every message needs a non-null received date for the
        // delivery time below.
        if (!sourceMessageRow.isDraft()) {
            getSessionFactory().info("Set pid tag properties to message!");
            // Stored as the message flags extended property with the value 1, and only for
            // non-draft messages.
            singleProperties.add(new ExtendedProperty(OutlookUtil.pidTag(OutlookUtil.PID_TAG_MESSAGE_FLAGS), 1));
            singleProperties.add(new ExtendedProperty(OutlookUtil.pidTag(OutlookUtil.PID_TAG_CLIENT_SUBMIT_TIME, "SystemTime"), new DateTime(sourceMessageRow.getSent().getTime())));
        }
        singleProperties.add(new ExtendedProperty(OutlookUtil.pidTag(OutlookUtil.PID_TAG_MESSAGE_DELIVERY_TIME, "SystemTime"), new DateTime(sourceMessageRow.getReceived().getTime())));
        // Without this marker, a later run could not find the restored copy with
        // findMessageByOriginalExternalIdProperty; renamed copies are left unmarked.
        if (!this.renamed) {
            // Mark the message with its original id unless it was renamed
            singleProperties.add(new ExtendedProperty(OutlookUtil.getOriginalExternalIdPropertyId(), EwsUtil.convertToMsGraphFormat(sourceMessageRow.getExternalId())));
        } 
        else {
            singleProperties.removeIf(property -> Objects.equals(OutlookUtil.getOriginalExternalIdPropertyId(), property.getId()));
        }
        if (singleProperties.isEmpty()) {
            singleProperties = null;
        }
        message.setSingleValueExtendedProperties(singleProperties);

        // clear read-only properties
        message.setInternetMessageHeaders(null);
        message.setInternetMessageId(null);
        message.setLastModifiedDateTime(null);
        message.setReceivedDateTime(null);
        message.setCreatedDateTime(null);
        message.setConversationId(null);
        message.setParentFolderId(null);
        message.setSentDateTime(null);
        message.setBodyPreview(null);
        message.setUniqueBody(null);
        message.setChangeKey(null);
        message.setInReplyTo(null);
        message.setWebLink(null);
        message.setDraft(null);
        message.seteTag(null);
        message.setId(null);
        message.setAttachments(null);

        // Runs last, so the returned item always has a body, even when the backup had none.
        correctBody(message);
        return message;
    }

    /**
     * Null-tolerant: a null list is ignored, and each contact loses only its emailAddresses list.
     */
    private void clearEmailAddresses(List<Contact> contacts) {
        if (contacts != null) {
            contacts.forEach(c -> c.setEmailAddresses(null));
        }
    }

    private void correctBody(Message messageRestoreItem) {
        Body body = messageRestoreItem.getBody();
        // A missing body is replaced with empty text content, which also keeps the 4 MiB size
        // check in restoreData working on a non-null body.
        if (Objects.isNull(body)) {
            body = new Body();
            body.setContentType(BodyType.TEXT);
            body.setContent("");
        }
        messageRestoreItem.setBody(body);
    }

    /**
     * Builds one Contact per row of the given type, carrying the row's address and display name;
     * the resulting list is unmodifiable.
     */
    private List<Contact> getRecipients(List<RecipientRow> recipientRows, RecipientType type) {
        return recipientRows.stream()
                .filter(n -> Objects.equals(n.getType(), type))
                .map(n -> {
                    EmailAddress emailAddress = new EmailAddress();
                    emailAddress.setAddress(n.getAddress());
                    emailAddress.setName(n.getName());
                    Contact contact = new Contact();
                    contact.setEmailAddress(emailAddress);
                    return contact;
                }).toList();
    }

    /**
     * Attachment rows are sorted from largest to smallest, with a null size counted as 0. For
     * example, sizes 10, null and 300 come out in the order 300, 10, null.
     */
    private List<MailAttachmentRow> getMailAttachments() {
        // load all attachments
        MailAttachmentRow attachmentFilter = new MailAttachmentRow();
        attachmentFilter.setMessageId(sourceMessageRow.getId());
        List<MailAttachmentRow> attachmentRows = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getMailAttachmentDao().getRows(attachmentFilter);
        attachmentRows.sort(Comparator.comparingLong((MailAttachmentRow row) -> CommonUtils.valueOrDefault(row.getSize(), 0L)).reversed());
        getSessionFactory().info("Message has {} attachment items!", attachmentRows.size());
        return attachmentRows;
    }

    /**
     * Blobs for all rows are prepared before the loop and deleted after it. Each row is restored
     * by a child handler, and the attachment counter rises only for rows that were actually
     * restored.
     */
    private void restoreAttachment(String basePath, List<MailAttachmentRow> attachmentRows) {
        if (attachmentRows.isEmpty()) {
            return;
        }
        // preload attachments
        RepositoryUtil.prepareBlobsForRows(getSessionFactory(), attachmentRows, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
        for (MailAttachmentRow attachmentRow : attachmentRows) {
            // Reference attachments skip the size test, so they are attempted even with zero or
            // missing size; every other type with a size of 0 or less is skipped with an error390
            // warning.
            if (!Objects.equals(attachmentRow.getType(), "#microsoft.graph.referenceAttachment")) {
                if (CommonUtils.valueOrDefault(attachmentRow.getSize(), 0L) <= 0L) {
                    getSessionFactory().warn("Skip {} attachment with empty content. Name=\"{}\", id={}, size={}", attachmentRow.getType(), attachmentRow.getName(), attachmentRow.getId(), attachmentRow.getSize());
                    getSessionFactory().addWarning(
                            NotificationService.ID.error390,
                            new ExtendedInfo()
                                    .setLocation(basePath)
                                    .setInternalId(attachmentRow.getId())
                                    .setDateTime(DateTime.now())
                                    .setSourceObject(sourceMessageRow.getSubject())
                                    .setSystemErrorCode(NotificationService.ID.error390.name())
                                    .setErrorDescription("Impossible to recovery attachment: with empty content")
                    );
                    continue;
                }
            }
            // Only MESSAGE_SIZE_EXCEEDED is turned into an error3901 warning and a skip; any other
            // CommonException propagates and ends the handler's restore.
            try {
                handleChild(new MGAttachmentRecoveryHandler<>(basePath, pointRow,
                                BlobPrefix.OFFICE365_MAIL_ATTACHMENT, attachmentRow)
                );
            } catch (CommonException ex) {
                if (!Objects.equals(ex.getCode(), ExceptionCode.MESSAGE_SIZE_EXCEEDED)) {
                    throw ex;
                }
                getSessionFactory().warn("Skip {} attachment: message exceeds the maximum supported size. Name=\"{}\", id={}, size={}", attachmentRow.getType(), attachmentRow.getName(), attachmentRow.getId(), attachmentRow.getSize());
                getSessionFactory().addWarning(
                        NotificationService.ID.error3901,
                        new ExtendedInfo()
                                .setLocation(basePath)
                                .setInternalId(attachmentRow.getId())
                                .setDateTime(DateTime.now())
                                .setSourceObject(sourceMessageRow.getSubject())
                                .setSystemErrorCode(NotificationService.ID.error3901.name())
                                .setErrorDescription("Impossible to recovery attachment: message exceeds the maximum supported size")
                );
                continue;
            }

            getSessionFactory().getDetailedMessageAttachments().getProcessedCount().incrementAndGet();
        }
        // delete temp attachment files
        RepositoryUtil.deletedPreparedBlobs(getSessionFactory(), attachmentRows, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
    }

}
