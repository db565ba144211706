/*
 * Backs up one mailbox's mail folders through the per-folder messages delta endpoint. voidHandle
 * starts an asynchronous bulk saver on messagesSaverQueue, then backupItems pages through the
 * point's folder rows and calls processItems for each live mail folder. processItems reads delta
 * pages and fetches each message's details through parallel holders. It compares checksums with
 * stored rows and offers new or changed wrappers to the saver, which writes blobs, message rows,
 * attachments, bodies and recipients. After the delta pages are consumed, the folder may get
 * deletion rows, its delta link is stored and, in stream mode, unchanged rows are re-emitted. The
 * saver must be running before processItems offers anything, and its finished flag must be set
 * before voidHandle waits on it.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.data.Version;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.BulkProcess;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.ProcessHolder;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.AbstractWrapper;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.handler.backup.worker.AttachmentBackup;
import com.company.office365.outlook.util.MessageWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.controller.data.ExtendedInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

public class MessageDeltaBackupHandler extends MessageBackupHandler {

    /**
     * Compared with the point's version in backupItems; a point whose version is below this one
     * rescans every folder in full, ignoring any stored delta link.
     */
    private static final String MINIMAL_BUILD_VERSION = "10.7.0.68616";

    /**
     * Bounded hand-off between the delta reader thread and the saver thread, holding at most 1000
     * wrappers together with their blobs; it is cleared on failure so queued work is dropped
     * rather than saved.
     */
    private final BlockingQueue<MessageWrapper> messagesSaverQueue
            = new LinkedBlockingQueue<>(1000);

    /**
     * Assigned in voidHandle before backupItems runs, so processItems depends on voidHandle having
     * set it.
     */
    private BulkProcess<MessageWrapper> messageSaver;

    public MessageDeltaBackupHandler(PointRow pointRow) {
        super(pointRow, FolderType.MAIL);
    }

    @Override
    protected void voidHandle() {
        getSessionFactory().info("Using the delta API to process messages!");
        getSessionFactory().getDetailedMessages().started();
        getSessionFactory().getDetailedMessageAttachments().started();
        // Signals the saver that no more wrappers will arrive; it is set in the finally block so
        // the saver can finish on both success and failure.
        AtomicBoolean messageSaverFinished = new AtomicBoolean(false);
        AttachmentBackup<MailAttachmentRow> attachmentBackup = createAttachmentBackup();
        messageSaver = createMessageSaver(attachmentBackup, messageSaverFinished);
        Future<?> messageBackupFuture = SessionUtil.async(messageSaver, "SaveMailMetaData");
        try {
            backupItems(attachmentBackup);
            loadExtendedMessageProps();
        } catch (Throwable th) {
            // Pending messages and attachment work are discarded before rethrowing, so the waits
            // in the finally block do not process items from a failed run.
            messagesSaverQueue.clear();
            attachmentBackup.clearQueues();
            throw CommonException.build(th);
        } finally {
            messageSaverFinished.set(true);
            try {
                getSessionFactory().info("Waiting finished message saver...");
                // The nested finally makes sure the attachment backup is still awaited even if
                // waiting on the saver future throws.
                ThreadUtils.waitCompleteFuture(messageBackupFuture);
            } finally {
                waitComplete(attachmentBackup);
            }
        }

    }

    /**
     * Folder rows are read 500 at a time, and the loop stops on the first empty page; deleted
     * folders and non-mail folders are skipped.
     */
    private void backupItems(AttachmentBackup<MailAttachmentRow> attachmentBackup) {
        Version version = Version.parse(pointRow.getVersion());
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(500);
        List<FolderRow> folderRows;
        do {
            folderRows = getSessionFactory().getDaoFactory()
                    .getFolderDao().getRecursiveFull(pointRow, daoCriteriaBuilder);
            // The offset is advanced before the page is processed, so a folder that is skipped
            // with continue never stalls paging.
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset() + daoCriteriaBuilder.getLimit());
            for (FolderRow folderRow : folderRows) {
                if (Objects.equals(folderRow.getStatus(), Status.DELETE)
                        || !Objects.equals(folderRow.getType(), FolderType.MAIL)) {
                    continue;
                }
                getSessionFactory().info("Process folder \"{}\" => \"{}\":\"{}\"",
                        folderRow.getDisplayName(), folderRow.getId(), folderRow.getExternalId());
                // The user row is taken from the session cache, so it must have been cached before
                // this handler runs.
                UserRow userRow = getSessionFactory().peekCachedValue(UserRow.class);
                // Only the folder with external id "notes" skips the existence check; every other
                // folder is looked up live first, and a missing one is logged and skipped.
                if (!Objects.equals("notes", folderRow.getExternalId())) {
                    Folder folder = getSessionFactory().getGateFactory().getFolderGate().get(Office365Util.createCriteriaV1(
                            String.join("/", "users", userRow.getExternalId(), "mailFolders", folderRow.getExternalId())
                    ));
                    if (Objects.isNull(folder)) {
                        getSessionFactory().warn("Folder \"{}\" no longer exists", folderRow.getDisplayName());
                        continue;
                    }
                }
                // fullScan is true for every folder of a point older than MINIMAL_BUILD_VERSION;
                // otherwise getDeltaLink decides from the stored link.
                processItems(attachmentBackup, folderRow, userRow, version.compare(MINIMAL_BUILD_VERSION) < 0);
            }
        } while (!folderRows.isEmpty());
    }

    private void processItems(AttachmentBackup<MailAttachmentRow> attachmentBackup,
                              FolderRow folderRow, UserRow userRow, boolean fullScan) {
        // The request is either a fresh delta URL or the stored delta link, with a Prefer header
        // built by OutlookUtil from a page size of 500.
        GateCriteria deltaCriteria = getDeltaLink(userRow, folderRow, fullScan)
                .setHeader("Prefer", OutlookUtil.getPreferHeaders(500));
        Consumer<SkipItem> callbackCorruptedMessage = getConsumerForCorruptedMessage(folderRow, Office365Util.getPathValue(deltaCriteria));
        // processedExternalIds feeds the deletion sweep below; modifiedMessageIds holds stored row
        // ids replaced in this run and is used by the stream step.
        Set<String> processedExternalIds = new HashSet<>();
        Set<String> modifiedMessageIds = new HashSet<>();
        IteratorGate<Message> iteratorGate = getSessionFactory().getGateFactory().getMessageGate().bind(deltaCriteria);
        while (iteratorGate.hasNext()) {
            List<Message> messages;
            try {
                messages = iteratorGate.next(callbackCorruptedMessage);
            } catch (CommonException ex) {
                // If delta is not supported, the folder falls back to the inherited item backup
                // inside a transaction, with the stuck-tracking flag cached only for that call.
                // The return skips the sweep and the delta-link save for this folder.
                if (Objects.equals(ex.getCode(), ExceptionCode.NOT_SUPPORTED)) {
                    try {
                        getSessionFactory().putCachedValue(SessionUtil.getCbtStuckKey(), Boolean.TRUE);
                        getSessionFactory().warn("Switching to \"Proprietary Method\" for folder \"{}\"", folderRow.getDisplayName());
                        TransactionalProvider.wrap(() -> backupItems(attachmentBackup, folderRow), getSessionFactory());
                    } finally {
                        getSessionFactory().pullCachedValue(SessionUtil.getCbtStuckKey());
                    }
                    return;
                }
                // An expired delta token restarts the folder as a full scan. The recursive call
                // does its own sweep and stores a new link, and this call returns, so its partial
                // id sets are discarded.
                if (Objects.equals(ex.getCode(), ExceptionCode.RESOURCE_GONE)) {
                    getSessionFactory().error(String.format("Start a full scan for \"%s\" folder. Delta token is gone...", folderRow.getDisplayName()), ex);
                    processItems(attachmentBackup, folderRow, userRow, true);
                    return;
                }
                throw ex;
            }
            // One detail-fetch holder is created per kept message in the page. The loop below
            // polls them and handles whichever finishes first, so messages are saved in completion
            // order, not page order.
            List<ProcessHolder<Pair<GateCriteria, SessionFactory>, Message>> holders = getHolders(folderRow, userRow, messages);
            while (!holders.isEmpty()) {
                getSessionFactory().isAborted();
                ProcessHolder<Pair<GateCriteria, SessionFactory>, Message> holder = holders.stream()
                        .filter(ProcessHolder::isFinished)
                        .findFirst()
                        .orElse(null);
                if (Objects.isNull(holder)) {
                    // When no holder has finished yet, the loop sleeps one second and checks
                    // again; the abort check runs on every round.
                    ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
                    continue;
                }
                holders.remove(holder);
                Message messageForSaving = holder.getResult();
                // A null result means the details could not be fetched. The message is skipped
                // with a warning, but its id is added to processedExternalIds so the full-scan
                // sweep does not mark it deleted.
                if (messageForSaving == null) {
                    String path = OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow);
                    String url = holder.getHolder().getLeft().getUri();
                    String skipReason = String.format(
                            "Skip without retrieving message details: \"%s\"",
                            StringUtils.getDetails(path, url)
                    );
                    getSessionFactory().addWarning(
                            NotificationService.ID.error276,
                            new ExtendedInfo()
                                    .setLocation(path)
                                    .setInternalId(url)
                                    .setDateTime(DateTime.now())
                                    .setSourceObject("")
                                    .setSystemErrorCode(NotificationService.ID.error276.name())
                                    .setErrorDescription(skipReason)
                    );
                    getSessionFactory().warn(skipReason);
                    // Holder URLs end with "/messages/{id}" (see getHolders), so the substring
                    // match recovers which page message the failed holder belonged to.
                    messages.stream()
                            .map(Message::getId)
                            .filter(id -> url.contains("/messages/" + id))
                            .forEach(processedExternalIds::add);
                    continue;
                }
                MessageWrapper messageWrapper = MessageWrapper.wrap(getSessionFactory(), pointRow,
                        folderRow.getId(), false, messageForSaving, false);
                processedExternalIds.add(messageWrapper.getItem().getExternalId());
                MessageRow existMessageRow = getExistMessageRow(getSessionFactory(),
                        folderRow.getId(), messageWrapper.getItem().getExternalId());
                // A stored row with the same checksum is only counted as processed and nothing is
                // saved. A different checksum logs the difference, marks the wrapper MODIFY and
                // records the old row id. A message with no stored row keeps the wrapper's own
                // status.
                if (Objects.nonNull(existMessageRow)) {
                    if (Objects.equals(existMessageRow.getChecksum(), messageWrapper.getItem().getChecksum())) {
                        getSessionFactory().getDetailedMessages().getProcessedCount().incrementAndGet();
                        continue;
                    }
                    OutlookUtil.showDifference(getSessionFactory(), getSessionFactory().getDaoFactory()
                                    .getMessageDao(), Collections.singletonList(existMessageRow), Collections.singletonList(messageWrapper),
                            MESSAGE_CHECKSUM_INDEXES, 1);
                    messageWrapper.getItem().setStatus(Status.MODIFY);
                    modifiedMessageIds.add(existMessageRow.getId());
                }
                // The saver later appends "/attachments" to this path to list the message's
                // attachments.
                messageWrapper.setBasePath(String.join("/", "users",
                        userRow.getExternalId(), "messages", messageWrapper.getItem().getExternalId()));
                messageSaver.offer(messageWrapper);
            }
        }
        // The sweep runs on a full scan or when the folder has no stored delta link yet. It loads
        // stored message rows of this folder, matched against the point's parent ids and the
        // status condition, and saves each one not seen in this scan as a DELETE row owned by this
        // point.
        if (fullScan || StringUtils.isEmpty(OutlookUtil.getDeltaLink(getSessionFactory(), pointRow, folderRow.getId()))) {
            DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                    .setOffset(0)
                    .setLimit(100);
            MessageRow messageFilter = new MessageRow();
            // Column 3 holds the folder id, column 22 the status condition and column 20 the point
            // ids the rows may belong to.
            messageFilter.setColumnValue(3, folderRow.getId());
            messageFilter.setColumnValue(22, Condition.create(Status.DELETE));
            messageFilter.setColumnValue(20,
                    getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
            List<MessageRow> messageRows;
            do {
                messageRows = getSessionFactory().getDaoFactory()
                        .getMessageDao().getRecursive(messageFilter, daoCriteriaBuilder);
                int saved = getSessionFactory().getDaoFactory()
                        .getMessageDao()
                        .saveTotal(messageRows.stream()
                                .filter(n -> !processedExternalIds.contains(n.getExternalId()))
                                .peek(n -> {
                                    n.setPointId(pointRow.getId());
                                    n.setStatus(Status.DELETE);
                                    n.generateId(getSessionFactory());
                                })
                                .collect(Collectors.toList()));
                // The offset moves forward only by the rows that were not turned into deletions.
                // For example, a page of 100 rows with 30 deletions saved moves the offset from 0
                // to 70.
                daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset() + daoCriteriaBuilder.getLimit() - saved);
            } while (!messageRows.isEmpty());
        }
        // The iterator's delta link is read after every page has been consumed and is stored as
        // "folderId|link", replacing the folder's previous link for the next run.
        String deltaLink = iteratorGate.getDeltaLink();
        getSessionFactory().getDaoFactory().getPointAttributeDao().save(RepositoryUtil
                .createStringPointAttribute(getSessionFactory(), pointRow, AttributeCode.DELTA_LINK,
                        String.join("|", folderRow.getId(), deltaLink)));

        // In stream mode, every stored message of this folder from parent points that was neither
        // written nor replaced in this run gets a not-changed marker. Each of its attachments gets
        // one too, and both are counted as processed.
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            MessageRow messageFilter = new MessageRow();
            messageFilter.setColumnValue(3, folderRow.getId());
            messageFilter.setColumnValue(22, Condition.create(Status.DELETE));
            messageFilter.setColumnValue(20,
                    getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
            // Only columns 0, 20 and 1 are loaded, enough for the id and point checks and the
            // marker; pages hold 1000 rows and the offset always advances by the full limit.
            DaoCriteria.Builder daoBuilder = DaoCriteria.newBuilder()
                    .setOutColumns(RowUtils.buildColumns(MessageRow.class,
                            0, 20, 1))
                    .setOffset(0)
                    .setLimit(1000);
            List<MessageRow> messageRows;
            do {
                messageRows = getSessionFactory().getDaoFactory().getMessageDao().getRecursive(messageFilter, daoBuilder);
                daoBuilder.setOffset(daoBuilder.getOffset() + daoBuilder.getLimit());
                for (MessageRow messageRow : messageRows) {
                    // Rows already owned by this point were written in this run and need no
                    // unchanged marker, nor do the stored rows of messages modified in this run.
                    if (Objects.equals(messageRow.getPointId(), pointRow.getId())
                            || modifiedMessageIds.contains(messageRow.getId())) {
                        continue;
                    }
                    getSessionFactory().getPipeProvider()
                            .fileNotChanged(messageRow, pointRow, BlobPrefix.OFFICE365_MAIL);
                    getSessionFactory().getDetailedMessages().getProcessedCount().incrementAndGet();
                    List<MailAttachmentRow> mailAttachmentRows = getSessionFactory().getDaoFactory()
                            .getMailAttachmentDao().getRows(Collections.singletonList(messageRow.getId()));
                    for (MailAttachmentRow mailAttachmentRow : mailAttachmentRows) {
                        getSessionFactory().getPipeProvider().
                                fileNotChanged(mailAttachmentRow, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                        getSessionFactory().getDetailedMessageAttachments().getProcessedCount().incrementAndGet();
                    }
                }
            } while (!messageRows.isEmpty());
        }
    }

    /**
     * Builds one detail-fetch holder per message worth backing up. Messages that fail
     * allowBackupMessage are dropped. In INCREMENTAL points, entries removed with reason "deleted"
     * instead get a DELETE copy of their stored row, with a new id and this point's id, and no
     * holder.
     */
    private List<ProcessHolder<Pair<GateCriteria, SessionFactory>, Message>> getHolders(
            FolderRow folderRow, UserRow userRow, List<Message> messages) {
        List<ProcessHolder<Pair<GateCriteria, SessionFactory>, Message>> holders = new ArrayList<>(messages.size());
        for (Message message : messages) {
            getSessionFactory().isAborted();
            if (!OutlookUtil.allowBackupMessage(message)) {
                continue;
            }
            Map<String, Object> removed = message.getRemoved();
            // A null removed map becomes empty, so getOrDefault yields "" and the message is
            // treated as present.
            if (Objects.isNull(removed)) {
                removed = Collections.emptyMap();
            }
            if (pointRow.getType() == BackupType.INCREMENTAL
                    && Objects.equals("deleted", removed.getOrDefault("reason", ""))) {
                MessageRow messageRow = getExistMessageRow(getSessionFactory(), folderRow.getId(), message.getId());
                if (Objects.nonNull(messageRow)) {
                    messageRow.generateId(getSessionFactory());
                    messageRow.setPointId(pointRow.getId());
                    messageRow.setStatus(Status.DELETE);
                    getSessionFactory().getDaoFactory().getMessageDao().save(messageRow);
                }
                continue;
            }
            // Each fetch expands related items, sized by OutlookUtil, and carries its own random
            // request id.
            GateCriteria criteria = Office365Util.createCriteriaV1(
                    String.join("/", "users", userRow.getExternalId(), "messages", message.getId()))
                    .setParam("$expand", OutlookUtil.getExpandItemSize())
                    .setRequestId(StringUtils.uuid());
            holders.add(getSessionFactory().getGateFactory()
                    .getMessageGate()
                    .getHolder(criteria));
        }
        return holders;
    }

    /**
     * Finds the stored row for a message by external id and folder id only, with no point filter.
     * It first selects just column 0, the row id, then loads the full row by that id, and returns
     * null when the query yields an empty id.
     */
    private MessageRow getExistMessageRow(OutlookSessionFactory<?, ?> sessionFactory,
                                          String folderId, String externalId) {
        MessageRow messageFilter = new MessageRow();
        messageFilter.setExternalId(externalId);
        messageFilter.setFolderId(folderId);
        String messageId = sessionFactory.getDaoFactory().getSystemDao().singleQuery(RowUtils.createSelect(messageFilter,
                DaoCriteria.newBuilder().setMaxColumns(RowUtils.buildColumns(MessageRow.class, 0))
                        .setOrderColumns(RowUtils.buildColumns(MessageRow.class))
                        .build()), RowUtils.mapSqlParameters(messageFilter), String.class);
        if (StringUtils.isEmpty(messageId)) {
            return null;
        }
        return sessionFactory.getDaoFactory().getMessageDao().get(messageId);
    }

    /**
     * Each batch from the queue is handled in order: blobs are stored, then message rows are saved
     * in one call, then attachments, bodies and recipients are queued. The message rows therefore
     * exist before their dependent rows are written.
     */
    private BulkProcess<MessageWrapper> createMessageSaver(AttachmentBackup<MailAttachmentRow> attachmentBackup, AtomicBoolean finished) {
        return new BulkProcess<MessageWrapper>(getSessionFactory(), messagesSaverQueue,
                finished, 100) {
            @Override
            protected void process(List<MessageWrapper> messageWrappers) {
                for (MessageWrapper messageWrapper : messageWrappers) {
                    // The blob's stored size becomes the wrapper size, and the blob is then
                    // dropped so the batch does not keep message contents in memory.
                    messageWrapper.setSize(getSessionFactory().getDaoFactory().getFileDao().save(messageWrapper.getBlob(),
                            pointRow, messageWrapper.getItem(), BlobPrefix.OFFICE365_MAIL));
                    messageWrapper.setBlob(null);
                    getSessionFactory().log("store blob", messageWrapper.getItem());
                }
                getSessionFactory().getDaoFactory().getMessageDao().save(messageWrappers.stream()
                        .map(AbstractWrapper::getItem)
                        .collect(Collectors.toList()));
                getSessionFactory().getDetailedMessages().getProcessedCount().addAndGet(messageWrappers.size());
                getSessionFactory().getDetailedMessages().getSavedCount().addAndGet(messageWrappers.size());
                for (MessageWrapper messageWrapper : messageWrappers) {
                    // Attachment listing uses the path set in processItems, requests up to 999
                    // entries per page, and ties results to the saved message row id.
                    attachmentBackup.backup(getSessionFactory()
                            .getGateFactory().getAttachmentGate().listHolder(
                                    Office365Util.createCriteriaV1(String.join("/", messageWrapper.getBasePath(), "attachments"))
                                            .setParam("$select", AttachmentBackup.ATTACHMENT_OUT_COLUMNS)
                                            .setParam("$top", 999), null, null),
                            messageWrapper.getItem().getId());
                    messageWrapper.getBodyRows().forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n)));
                    messageWrapper.getRecipientRows().forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n)));
                }
                // The batch's summed blob sizes are logged and added to the session-wide processed
                // size.
                long processedSize = messageWrappers.stream().mapToLong(AbstractWrapper::getSize).sum();
                getSessionFactory().info("Processed messages size: \"{}\", count: \"{}\", total: \"{}\"",
                        ConverterUtils.formatSize(processedSize), messageWrappers.size(), getSessionFactory().getDetailedMessages().getSavedCount().get());
                getSessionFactory().getProcessedSize().addAndGet(processedSize);
            }
        };
    }

    /**
     * A full scan, or a folder with no stored link, starts a fresh delta query selecting only id
     * and body; otherwise the stored link is used as-is to continue from the last run.
     */
    private GateCriteria getDeltaLink(UserRow userRow, FolderRow folderRow, boolean fullScan) {
        String deltaLink = OutlookUtil.getDeltaLink(getSessionFactory(), pointRow, folderRow.getId());
        if (fullScan || StringUtils.isEmpty(deltaLink)) {
            return Office365Util.createCriteriaV1(String.join(
                    "/", "users", userRow.getExternalId(),
                    "mailFolders", folderRow.getExternalId(), "messages", "delta")
            ).setParam("$select", "id,body");
        }
        return GateCriteria.create(deltaLink);
    }


}
