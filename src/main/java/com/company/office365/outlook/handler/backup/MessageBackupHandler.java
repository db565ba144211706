/*
 * Backs up the Outlook mail messages of the cached user for one backup point, then fills in sizes
 * for messages stored with size zero. voidHandle runs the folder-by-folder backup inside a
 * transaction and then the size pass. The attachment worker made at the start is drained in the
 * finally block whether or not either pass fails. Each mail folder's messages are read page by
 * page and deduplicated. For incremental points they are compared with last-savepoint rows, so
 * only new or changed messages are fetched in full, stored as blobs and saved. Saved messages then
 * queue their attachments on the shared worker and hand their body and recipient rows to
 * RowSaverProcess.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.VoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.ProcessHolder;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.AbstractWrapper;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.handler.backup.worker.AttachmentBackup;
import com.company.office365.outlook.util.MessageWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.controller.data.ExtendedInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Holds the backup point and folder type given at construction, and uses them for the whole run.
 * All service calls go through the session factory's gate and DAO factories.
 */
public class MessageBackupHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {

    /**
     * MessageRow column indexes passed to OutlookUtil.showDifference, together with the kept
     * savepoint rows and the changed wrappers, when an incremental batch is logged.
     */
    public static final int[] MESSAGE_CHECKSUM_INDEXES = {1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 13, 14, 9, 15, 16, 17};

    /**
     * Page size for reading folder rows in backupItems.
     */
    protected final int folderLimit = 500;
    /**
     * Page size for reading zero-size message rows, and the page size passed in the Prefer header
     * of message listing requests.
     */
    protected final int messageLimit = 500;

    protected PointRow pointRow;
    protected FolderType folderType;

    /**
     * pointRow supplies the point id, the backup type (full or incremental) and the blob target.
     * folderType selects which folder ids make up the previous-backup message filter.
     */
    public MessageBackupHandler(PointRow pointRow, FolderType folderType) {
        this.pointRow = pointRow;
        this.folderType = folderType;
    }

    /**
     * Runs the backup and size passes in order, so the size pass sees the rows the backup just
     * saved. Any failure clears the attachment queues before the exception is rethrown as a
     * CommonException. The finally block still waits for the worker and closes the counters.
     */
    @Override
    protected void voidHandle() {
        getSessionFactory().getDetailedMessages().started();
        getSessionFactory().getDetailedMessageAttachments().started();
        AttachmentBackup<MailAttachmentRow> attachmentBackup = createAttachmentBackup();
        try {
             // The lambda passes null as the folder, so backupItems processes every mail folder of
             // the point.
             TransactionalProvider.wrap(() -> backupItems(attachmentBackup, null), getSessionFactory());
             loadExtendedMessageProps();
        } catch (Throwable th) {
            // Clears queued attachment work so that waitComplete in the finally block does not go
            // on processing attachments for a backup that has failed.
            attachmentBackup.clearQueues();
            throw CommonException.build(th);
        } finally {
            waitComplete(attachmentBackup);
        }
    }

    /**
     * Pages through ACTIVE rows of this point whose size is still 0 and sends one request per row
     * asking only for the id and the expanded item size. Each row that gets back a nonzero size is
     * updated in place. All requests of a page are finished before the next page is read, so the
     * next query sees the updated rows. Example: the limit is 500 and the first page returns 500
     * rows, so the offset becomes 500. If 200 of them get a size, the offset drops back to 300,
     * which is exactly the number of rows still at size 0 ahead of the next unseen row.
     */
    protected void loadExtendedMessageProps() {
        UserRow userRow = (UserRow) getSessionFactory().peekCachedValue(UserRow.class);
        MessageRow messageFilter = new MessageRow();
        messageFilter.setPointId(pointRow.getId());
        messageFilter.setStatus(Status.ACTIVE);
        messageFilter.setSize(0L);
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(messageLimit);
        List<MessageRow> messageRows;
        // Pairs each row with its pending request so the result can be written back to the right
        // row, whatever order the requests finish in.
        List<Pair<MessageRow, ProcessHolder<Pair<GateCriteria, SessionFactory>, Message>>> holders = new ArrayList<>();
        do {
            messageRows = getSessionFactory().getDaoFactory().getMessageDao().getRows(messageFilter, daoCriteriaBuilder);
            // The offset advances by the limit, less each row given its size below, which leaves
            // the filter. Paging stops at the first empty page.
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset() + daoCriteriaBuilder.getLimit());
            for (MessageRow messageRow : messageRows) {
                // Requests are only queued here; results are collected by the polling loop below.
                holders.add(Pair.of(messageRow, getSessionFactory().getGateFactory().getMessageGate()
                        .getHolder(Office365Util.createCriteriaV1(String.join("/",
                                "users", userRow.getExternalId(),
                                "messages", messageRow.getExternalId()))
                                .setParam("$expand", OutlookUtil.getExpandItemSize())
                                .setParam("$select", "id"))));
            }
            // Take whichever request has finished; wait a second when none is ready yet
            while (!holders.isEmpty()) {
                getSessionFactory().isAborted();
                // Picks the first finished holder in list order, not in the order requests were
                // sent. When several are done, the rest are taken on later passes without
                // sleeping.
                Pair<MessageRow, ProcessHolder<Pair<GateCriteria, SessionFactory>, Message>> pair = holders.stream().filter(n -> n.getRight().isFinished()).findFirst().orElse(null);
                if (Objects.isNull(pair)) {
                    ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
                    continue;
                }
                // Removing the pair is what lets the loop end once every request of the page is
                // handled.
                holders.remove(pair);
                MessageRow messageRow = pair.getLeft();
                MessageWrapper messageWrapper = MessageWrapper.wrap(
                        getSessionFactory(),
                        pointRow,
                        messageRow.getFolderId(),
                        true,
                        pair.getRight().getResult(),
                        false);
                // A zero size would leave the row unchanged and still matching the filter, so the
                // offset is not adjusted for it.
                if (messageWrapper.getItem().getSize() == 0L) {
                    continue;
                }
                messageRow.setSize(messageWrapper.getItem().getSize());
                // Writes only column 18 and matches the row on column 0, so the other stored
                // values of the message are left as they are.
                getSessionFactory().getDaoFactory().getMessageDao().update(
                        messageRow,
                        DaoCriteria.newBuilder()
                                .setModifyColumns(RowUtils.buildColumns(MessageRow.class, new int[]{18}))
                                .setFilterColumns(RowUtils.buildColumns(MessageRow.class, new int[]{0})).build());
                daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset() - 1);
            }
        } while (!messageRows.isEmpty());
    }

    /**
     * Marks messages finished before waiting on the worker, and marks attachments finished only
     * after the worker completes, so the attachment counter covers every queued attachment.
     */
    protected void waitComplete(AttachmentBackup<MailAttachmentRow> attachmentBackup) {
        getSessionFactory().getDetailedMessages().finished();
        attachmentBackup.waitComplete();
        getSessionFactory().getDetailedMessageAttachments().finished();
    }

    /**
     * The anonymous subclass stores attachment blobs under the mail-attachment prefix and counts
     * them in the session's attachment statistics.
     */
    protected AttachmentBackup<MailAttachmentRow> createAttachmentBackup() {
        return new AttachmentBackup<MailAttachmentRow>(getSessionFactory(), pointRow) {

            @Override
            protected BlobPrefix getPrefix() {
                return BlobPrefix.OFFICE365_MAIL_ATTACHMENT;
            }

            @Override
            protected DetailedInfo getStat() {
                return MessageBackupHandler.this.getSessionFactory().getDetailedMessageAttachments();
            }
        };
    }

    /**
     * When folderRowForProcess is null, every non-deleted MAIL folder of the point is backed up;
     * otherwise only the folder with that id is. Folder pages advance by the full limit, because
     * folders are only read here, never filtered out of the query. After all folders, the
     * remaining messages of the point are written as deleted.
     */
    protected void backupItems(AttachmentBackup<MailAttachmentRow> attachmentBackup, FolderRow folderRowForProcess) {
        MessageRow messageFilter = new MessageRow();
        // Column 3 of the filter is set to the ids of folders of this handler's folder type before
        // the previous backups are prepared with it.
        messageFilter.setColumnValue(3, OutlookUtil.getFolderIds(getSessionFactory(), pointRow, folderType));
        RepositoryUtil.preparePreviousBackups(getSessionFactory(),
                pointRow,
                messageFilter,
                getSessionFactory().getDaoFactory().getMessageDao(),
                null);
        List<FolderRow> folderRows;
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(folderLimit);
        do {
            folderRows = getSessionFactory().getDaoFactory().getFolderDao().getRecursiveFull(pointRow, daoCriteriaBuilder);
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset() + daoCriteriaBuilder.getLimit());
            for (FolderRow folderRow : folderRows) {
                // Deleted folders and folders of any type other than MAIL are skipped, even when a
                // single folder was requested.
                if (Objects.equals(folderRow.getStatus(), Status.DELETE) || !Objects.equals(folderRow.getType(), FolderType.MAIL)) {
                    continue;
                }
                if (Objects.nonNull(folderRowForProcess) && !Objects.equals(folderRow.getId(), folderRowForProcess.getId())) {
                    continue;
                }
                getSessionFactory().info("Process folder \"{}\" => \"{}\"", folderRow.getDisplayName(), folderRow.getExternalId());
                UserRow userRow = (UserRow) getSessionFactory().peekCachedValue(UserRow.class);
                // The folder is fetched live from the service; a null result means it is gone, and
                // that folder is skipped with a warning instead of failing the whole backup.
                Folder folder = getSessionFactory().getGateFactory().getFolderGate()
                        .get(Office365Util.createCriteriaV1(String.join("/",
                                "users", userRow.getExternalId(),
                                "mailFolders", folderRow.getExternalId())));
                if (Objects.isNull(folder)) {
                    getSessionFactory().warn("Folder \"{}\" no longer exists", folderRow.getDisplayName());
                    continue;
                }
                GateCriteria criteria = getMessageCriteria(userRow, folderRow);

                Consumer<SkipItem> callbackCorruptedMessage = getConsumerForCorruptedMessage(folderRow, Office365Util.getPathValue(criteria));

                // Ids already seen in this folder. A message returned again on a later page is
                // dropped, so it is not converted or saved twice.
                Set<String> messageIds = new HashSet<>();
                IteratorGate<Message> iteratorGate = getSessionFactory().getGateFactory().getMessageGate().bind(criteria);
                while (iteratorGate.hasNext()) {
                    List<Message> messages = iteratorGate.next(callbackCorruptedMessage);
                    messages = messages.stream().filter(OutlookUtil::allowBackupMessage).collect(Collectors.toList());
                    // Duplicates are removed after the allowBackupMessage filter, so only allowed
                    // messages are recorded as seen.
                    messages.removeIf(message -> messageIds.contains(message.getId()));
                    messageIds.addAll(messages.stream().map(BaseResponse::getId).collect(Collectors.toSet()));
                    if (messages.isEmpty()) {
                        continue;
                    }
                    // For incremental points, the wrappers are built from the reduced $select
                    // fields only; full data is fetched later just for the messages that differ.
                    List<MessageWrapper> messageWrappers = convertMessages(folderRow, messages, pointRow.getType() == BackupType.INCREMENTAL);
                    if (pointRow.getType() == BackupType.INCREMENTAL) {
                        // Looks up last-savepoint rows by external id. Rows that are deleted or
                        // that belong to another folder are then dropped, so a message moved
                        // between folders is treated as new here.
                        List<MessageRow> existsMessages = getSessionFactory().getDaoFactory().getMessageDao().getTempLastSavepoint(messageWrappers.stream().map(AbstractWrapper::getItem).map(MessageRow::getExternalId).collect(Collectors.toList()));
                        getSessionFactory().info("Found \"{}\" messages!", existsMessages.size());
                        existsMessages.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE) || !Objects.equals(n.getFolderId(), folderRow.getId()));
                        getSessionFactory().info("Filtered result \"{}\" messages!", existsMessages.size());

                        // Stream and SaaS repositories differ only in what happens to unchanged
                        // messages; any other repository type fails the run with an unsupported
                        // error.
                        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                            Iterator<MessageWrapper> iterator = messageWrappers.iterator();
                            while (iterator.hasNext()) {
                                MessageWrapper wrapper = iterator.next();
                                // A wrapper counts as unchanged when column 21 matches a kept
                                // savepoint row. For stream repositories, the message and each of
                                // its stored attachments are then reported unchanged to the pipe
                                // and counted as processed.
                                if (!RowUtils.contains(existsMessages, wrapper.getItem(), new int[]{21}))
                                    continue;
                                getSessionFactory().getPipeProvider().fileNotChanged(wrapper.getItem(), pointRow, BlobPrefix.OFFICE365_MAIL);
                                getSessionFactory().getDetailedMessages().getProcessedCount().incrementAndGet();

                                MailAttachmentRow mailAttachmentFilter = new MailAttachmentRow();
                                // The attachment lookup uses the id of the savepoint row with the
                                // same external id, because the new wrapper has no stored
                                // attachments of its own.
                                mailAttachmentFilter.setMessageId(existsMessages.stream().filter(n -> Objects.equals(n.getExternalId(), wrapper.getItem().getExternalId())).findFirst().get().getId());
                                List<MailAttachmentRow> mailAttachmentRows = getSessionFactory().getDaoFactory().getMailAttachmentDao().getRows(mailAttachmentFilter);
                                for (MailAttachmentRow mailAttachmentRow : mailAttachmentRows) {
                                    getSessionFactory().getPipeProvider().fileNotChanged(mailAttachmentRow, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                                    getSessionFactory().getDetailedMessageAttachments().getProcessedCount().incrementAndGet();
                                }

                                // Removing the wrapper keeps it from being refetched, stored or
                                // saved again below.
                                iterator.remove();
                            }
                        } else if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
                            // SaaS repositories just drop unchanged messages, with no pipe
                            // notification and no attachment counting.
                            messageWrappers.removeIf(n -> RowUtils.contains(existsMessages, n.getItem(), new int[]{21}));
                        } else {
                            throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
                        }

                        getSessionFactory().info("Different checksum \"{}\" messages!", messageWrappers.size());
                        OutlookUtil.showDifference(getSessionFactory(), getSessionFactory().getDaoFactory().getMessageDao(), existsMessages, messageWrappers, MESSAGE_CHECKSUM_INDEXES, 1);

                        // Replaces each remaining minimal wrapper with one built from the full
                        // message. Messages that cannot be fetched are left out of the list.
                        messageWrappers = getFullMessageData(criteria.getPath(), folderRow, messageWrappers);
                        // A refetched message that matches a savepoint row on column 1 but not on
                        // column 21 is saved with status MODIFY rather than as new.
                        messageWrappers.forEach(n -> {
                            if (RowUtils.contains(existsMessages, n.getItem(), new int[]{1}))
                                n.getItem().setStatus(Status.MODIFY);
                        });

                        // Only the savepoint rows kept after filtering are deleted from the
                        // temporary table, so rows from other folders or deleted rows stay for
                        // later folders and the final deleted-message pass.
                        getSessionFactory().getDaoFactory().getMessageDao().deleteTempLastSavepoint(existsMessages.stream().map(MessageRow::getId).collect(Collectors.toList()));
                    }
                    // Each blob is stored before the rows are saved, and the returned size is kept
                    // on the wrapper. The blob is then set to null so the message content is not
                    // held for the rest of the batch.
                    for (MessageWrapper messageWrapper : messageWrappers) {
                        messageWrapper.setSize(getSessionFactory().getDaoFactory().getFileDao().save(messageWrapper.getBlob(), pointRow, messageWrapper.getItem(), BlobPrefix.OFFICE365_MAIL));
                        messageWrapper.setBlob(null);
                        getSessionFactory().log("store blob", messageWrapper.getItem());
                    }

                    getSessionFactory().info("Received: \"{}\" save \"{}\" messages!", messages.size(), messageWrappers.size());
                    // Rows are saved as one batch after all their blobs are stored.
                    getSessionFactory().getDaoFactory().getMessageDao().save(messageWrappers.stream().map(AbstractWrapper::getItem).collect(Collectors.toList()));
                    // The processed count grows by every message received after filtering and
                    // deduplication, while the saved count grows only by those actually stored.
                    getSessionFactory().getDetailedMessages().getProcessedCount().addAndGet(messages.size());
                    getSessionFactory().getDetailedMessages().getSavedCount().addAndGet(messageWrappers.size());

                    // Attachment listing, body rows and recipient rows are handled only after the
                    // message rows are saved. Attachment work is queued on the shared worker, with
                    // up to 999 attachments requested per call.
                    for (MessageWrapper messageWrapper : messageWrappers) {
                        attachmentBackup.backup(getSessionFactory().getGateFactory().getAttachmentGate()
                                .listHolder(Office365Util.createCriteriaV1(String.join("/",
                                        "users", userRow.getExternalId(),
                                        "messages", messageWrapper.getItem().getExternalId(), "attachments"))
                                        .setParam("$select", AttachmentBackup.ATTACHMENT_OUT_COLUMNS)
                                        .setParam("$top", 999), null, null), messageWrapper.getItem().getId());
                        messageWrapper.getBodyRows().forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n)));
                        messageWrapper.getRecipientRows().forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n)));
                    }

                    // Sums the sizes returned by the blob store for this batch; it is added to the
                    // session's total processed size.
                    long processedSize = messageWrappers.stream().mapToLong(AbstractWrapper::getSize).sum();
                    getSessionFactory().info("Processed messages size: \"{}\", count: \"{}\", total: \"{}\"", ConverterUtils.formatSize(processedSize), messageWrappers.size(), getSessionFactory().getDetailedMessages().getSavedCount().get());
                    getSessionFactory().getProcessedSize().addAndGet(processedSize);
                }
            }
        } while (!folderRows.isEmpty());

        // For a single-folder incremental run, rows of other folders are removed from this table
        // before the remaining messages are written as deleted.
        if (Objects.nonNull(folderRowForProcess) && Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
            getSessionFactory().getDaoFactory().getSystemDao()
                    .update("DELETE FROM \"_OutlookMessages\" WHERE \"FolderId\" != :FolderId;",
                            new MapSqlParameterSource().addValue("FolderId", folderRowForProcess.getId()));
        }
        OutlookUtil.writeRemainingMessagesAsDeleted(getSessionFactory(), pointRow);
    }

    /**
     * Builds the listing request for one folder's messages, with a Prefer header built from
     * messageLimit. Incremental points select only a fixed set of light fields; full points send
     * no $select, so the listing returns complete messages.
     */
    private GateCriteria getMessageCriteria(UserRow userRow, FolderRow folderRow) {
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/",
                "users", userRow.getExternalId(),
                "mailFolders", folderRow.getExternalId(),
                "messages"))
                .setHeader("Prefer", OutlookUtil.getPreferHeaders(messageLimit));
        if (pointRow.getType() == BackupType.INCREMENTAL) {
            criteria.setParam("$select", String.join(",",
                    "id",
                    "changeKey",
                    "sentDateTime",
                    "receivedDateTime",
                    "lastModifiedDateTime",
                    "createdDateTime",
                    "hasAttachments",
                    "subject",
                    "importance",
                    "isRead",
                    "isDraft",
                    "flag",
                    "isReadReceiptRequested",
                    "inferenceClassification",
                    "isDeliveryReceiptRequested"
            ));
        }
        return criteria;
    }

    /**
     * Fetches each message again by external id under the folder's message path and converts it
     * with full info, keeping input order. A fetch that throws is always skipped. If the retry
     * limit is reached, the skip is handled by isRetryReached; otherwise it is logged as not found
     * or corrupted, like a null result.
     */
    private List<MessageWrapper> getFullMessageData(String basePath, FolderRow folderRow, List<MessageWrapper> messageWrappers) {
        List<MessageWrapper> wrappers = new ArrayList<>();
        for (MessageWrapper wrapper : messageWrappers) {
            MessageRow messageRow = wrapper.getItem();
            GateCriteria criteria = Office365Util.createCriteriaV1(
                    String.join("/", Office365Util.getPathValue(basePath), messageRow.getExternalId()));
            Message message = null;
            try {
                message = getSessionFactory().getGateFactory().getMessageGate().get(criteria);
            } catch (Throwable th) {
                String path = OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow);
                String messageInfo = StringUtils.getDetails(messageRow.getSubject(), messageRow.getExternalId());
                String details = String.join("/", path, messageInfo);
                // When the retry limit is not reached, message stays null and the null check below
                // skips and logs it.
                if (OutlookUtil.isRetryReached(th, getSessionFactory(), details)) {
                    continue;
                }
            }
            if (Objects.isNull(message)) {
                getSessionFactory().log("Message not found or corrupted", messageRow);
                continue;
            }
            // minimalInfo is false here, so the wrapper carries the full message data that is then
            // stored as a blob.
            wrappers.addAll(convertMessages(folderRow, Collections.singletonList(message), false));
        }
        return wrappers;
    }

    /**
     * Returns the callback that the message iterator calls for a page it could not read. It
     * records warnings under error276, or error327 when the status is 404 NOT_FOUND. When the
     * failing URL has both $top and $skip, the same window is listed again with only id and
     * subject, so each affected message gets its own warning.
     */
    protected Consumer<SkipItem> getConsumerForCorruptedMessage(FolderRow folderRow, String basePath) {
        return skipItem -> {
            String url = skipItem.getUrl();
            NotificationService.ID errorId = NotificationService.ID.error276;
            String path = OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow);
            String skipReason = String.format("Skip without retrieving message details: \"%s\"", StringUtils.getDetails(path, url));
            // A 404 switches both the notification id and the skip reason, and logs the reason at
            // once, in addition to the generic folder warning below.
            if (Objects.equals(skipItem.getStatusCode(), HttpStatus.NOT_FOUND)) {
                errorId = NotificationService.ID.error327;
                skipReason = String.format("Skip message in folder: \"%s\" because 404 NOT_FOUND", path);
                getSessionFactory().warn(skipReason);
            }
            getSessionFactory().warn("Skip message in folder: \"{}\"", path);
            // A non-numeric $top or $skip makes the parseInt or valueOf call below throw
            // NumberFormatException from inside the callback.
            String topValue = Office365Util.getUrlParamValue(url, "$top");
            String skipValue = Office365Util.getUrlParamValue(url, "$skip");
            // Without both paging values the failed window cannot be listed again, so a single
            // warning is recorded with the full URL and the skip reason.
            if (Objects.isNull(topValue) || Objects.isNull(skipValue)) {
                getSessionFactory().addWarning(
                        errorId, new ExtendedInfo()
                                .setLocation(path)
                                .setInternalId(url)
                                .setDateTime(DateTime.now())
                                .setSourceObject("")
                                .setSystemErrorCode(errorId.name())
                                .setErrorDescription(skipReason));
                getSessionFactory().warn(skipReason);
            } else {
                // Example: a failing URL with $top=500 and $skip=1000 lists the same 500-message
                // window starting at 1000, asking only for id and subject.
                GateCriteria detectCriteria = Office365Util.createCriteriaV1(basePath, Integer.parseInt(topValue))
                        .setParam("$skip", Integer.valueOf(skipValue))
                        .setParam("$select", "id,subject");
                IteratorGate<Message> bind = getSessionFactory().getGateFactory().getMessageGate().bind(detectCriteria);
                // Only the first page of the re-listing is read, which covers the one $top-sized
                // window that failed.
                if (bind.hasNext()) {
                    List<Message> messages = bind.next();
                    for (Message message : messages) {
                        getSessionFactory().addWarning(
                                errorId, new ExtendedInfo()
                                        .setLocation(String.join("/", path, message.getSubject()))
                                        .setInternalId(detectCriteria.getUri())
                                        .setDateTime(DateTime.now())
                                        .setSourceObject(message.getSubject())
                                        .setSystemErrorCode(errorId.name()));
                        String messageInfo = StringUtils.wrapRoundBrackets(detectCriteria.getUri());
                        if (Objects.nonNull(message)) {
                            messageInfo = StringUtils.getDetails(message.getSubject(), message.getId());
                        }
                        getSessionFactory().warn("Skip message: \"{}\"", String.join("/", path, messageInfo));
                    }
                } else {
                    // When the re-listing returns no page, one warning with the original URL is
                    // recorded instead of per-message warnings.
                    getSessionFactory().addWarning(
                            errorId, new ExtendedInfo()
                                    .setLocation(path)
                                    .setInternalId(url)
                                    .setDateTime(DateTime.now())
                                    .setSourceObject("")
                                    .setSystemErrorCode(errorId.name()));
                    getSessionFactory().warn("Skip without retrieving message: \"{}\"", StringUtils.getDetails(path, url));
                }
            }
        };
    }

    /**
     * Wraps each message with this point and the folder's row id, in input order. minimalInfo is
     * passed through unchanged, so callers choose between light and full wrappers.
     */
    private List<MessageWrapper> convertMessages(FolderRow folderRow, List<Message> messages, boolean minimalInfo) {
        List<MessageWrapper> wrappers = new ArrayList<>();
        for (Message message : messages) {
            // Called once per message, so a long batch is checked for abort between messages.
            getSessionFactory().isAborted();
            MessageWrapper wrapper = MessageWrapper.wrap(
                    getSessionFactory(),
                    pointRow,
                    folderRow.getId(),
                    minimalInfo,
                    message,
                    false);
            wrappers.add(wrapper);
        }
        return wrappers;
    }

}
