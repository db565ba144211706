/*
 * Backs up the mail messages of one folder type for a backup point, using a staged
 * producer/consumer pipeline. The calling thread walks the point's folders, lists each one through
 * a Graph delta query, and pushes each listed message onto either a download queue or a removal
 * queue. Network workers fetch drafts directly, or fetch MIME bytes for other messages and hand
 * them to parse workers; both paths feed a single save worker, which compares with the last
 * savepoint on incremental runs and persists the rest. Each stage stops only after the stage
 * feeding it has finished, and counters shared across all threads are logged once the run ends.
 */
package com.company.office365.outlook.handler.backup.msgraph;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
import com.company.core.data.MeasureType;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.handler.BulkProcess;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.BackupUtil;
import com.company.core.util.GraphMailboxThrottle;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.handler.backup.MessageBackupHandler;
import com.company.office365.outlook.handler.backup.worker.AttachmentBackup;
import com.company.office365.outlook.util.DownloadedMessageData;
import com.company.office365.outlook.util.MessageProcessHelper;
import com.company.office365.outlook.util.MessageWrapper;
import com.company.office365.outlook.util.MimeMessageParseHelper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.ByteBudgetedBlockingQueue;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.SystemUtils;
import com.company.product.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * All queues, the statistics and the proprietary-check folder set are instance fields, shared by
 * the listing thread and every worker started in backupData. The instance is bound to one point
 * row and one folder type, given at construction.
 */
public class MGMessageBackupHandler extends AbstractVoidHandler<OutlookSessionFactory<?, ?>> {

    /**
     * Bounds the download queue to 1000 pending listed messages; four network workers drain it.
     */
    private final static int DOWNLOAD_QUEUE_CAPACITY = 1000;
    private final int downloadMessageCount = 4;
    private final BlockingQueue<DownloadData> downloadMessageQueue = new LinkedBlockingQueue<>(
            DOWNLOAD_QUEUE_CAPACITY);

    /**
     * One GiB, 1024 * 1024 * 1024 = 1,073,741,824 bytes, measured with
     * DownloadedMessageData::getWeight; the queue is full at either this total or 20 items,
     * whichever comes first.
     */
    private final long saveQueueByteCapacity = 1024L * 1024L * 1024L;
    private final static int SAVE_QUEUE_MAX_ITEMS = 20;
    /**
     * Only one save worker consumes the save queue, so batches are persisted one at a time.
     */
    private final int saveMessageCount = 1;
    private final ByteBudgetedBlockingQueue<DownloadedMessageData> saveMessageQueue = new ByteBudgetedBlockingQueue<>(SAVE_QUEUE_MAX_ITEMS, saveQueueByteCapacity, DownloadedMessageData::getWeight);

    /**
     * Each entry pairs the folder row with the external id of a message that the delta reported as
     * deleted; one removal worker drains it.
     */
    private final static int REMOVAL_QUEUE_CAPACITY = 1000;
    private final int removalMessageCount = 1;
    private final BlockingQueue<Pair<FolderRow, String>> removalMessageQueue = new LinkedBlockingQueue<>(
            REMOVAL_QUEUE_CAPACITY);

    /**
     * The MIME queue is weighed by the raw byte length of each payload, so it holds at most 20
     * payloads or 1 GiB of MIME bytes, whichever limit is hit first.
     */
    private final static long MIME_PAYLOAD_QUEUE_BYTE_CAPACITY = 1024L * 1024L * 1024L;
    private final static int MIME_PAYLOAD_QUEUE_MAX_ITEMS = 20;
    private final ByteBudgetedBlockingQueue<MimePayloadData> mimePayloadQueue = new ByteBudgetedBlockingQueue<>(
            MIME_PAYLOAD_QUEUE_MAX_ITEMS, MIME_PAYLOAD_QUEUE_BYTE_CAPACITY, data -> data.mimeBytes().length);
    /**
     * Two parse workers consume the MIME queue.
     */
    private final int parseWorkerCount = 2;

    /**
     * Shared by every stage; its fields are atomics because the listing, network, parse and save
     * threads all update it at once.
     */
    private final MessageBackupStatistics statistics = new MessageBackupStatistics();

    /**
     * Not final because it is created anew at the start of backupData, before any save worker can
     * call backup on it.
     */
    private AttachmentBackup<MailAttachmentRow> attachmentBackup;
    private final PointRow pointRow;
    private final FolderType folderType;
    /**
     * Internal ids of folders whose listing ran the proprietary check. It is filled by the listing
     * thread and read in the success path of backupData to decide which remaining messages are
     * written as deleted.
     */
    private final Set<String> folderIdsWithProprietaryCheckDelta = new HashSet<>();

    /**
     * Keeps the target point and folder type; all work happens later, in voidHandle.
     */
    public MGMessageBackupHandler(PointRow pointRow, FolderType folderType) {
        this.pointRow = pointRow;
        this.folderType = folderType;
    }

    /**
     * Marks item and attachment detailed info as started, runs the whole backup inside
     * TransactionalProvider.wrap, and in a finally block marks both as finished, so the finished
     * calls happen even when the backup throws.
     */
    @Override
    protected void voidHandle() {
        MessageProcessHelper.getDetailedInfoItems(getSessionFactory(), folderType).started();
        MessageProcessHelper.getDetailedInfoAttachments(getSessionFactory(), folderType).started();

        try {
            TransactionalProvider.wrap(this::backupData, getSessionFactory());
        } finally {
            MessageProcessHelper.getDetailedInfoAttachments(getSessionFactory(), folderType).finished();
            MessageProcessHelper.getDetailedInfoItems(getSessionFactory(), folderType).finished();
        }
    }

    /**
     * Starts all workers, runs the listing on the calling thread, then shuts the stages down in
     * pipeline order and, only on full success, writes the proprietary-check leftovers as deleted.
     * Heap, GC and clock baselines are taken first so the summary reports deltas for this run
     * only.
     */
    private void backupData() {
        final long jobStart = DatetimeUtils.nowMillis();
        final long heapUsedBefore = SystemUtils.heapUsedBytes();
        final long gcTimeBefore = SystemUtils.totalGcTimeMillis();

        // One flag per stage; setting a flag tells that stage's BulkProcess workers that no more
        // input will arrive.
        AtomicBoolean isNetworkFinished = new AtomicBoolean(false);
        AtomicBoolean isParseFinished = new AtomicBoolean(false);
        AtomicBoolean isSaveFinished = new AtomicBoolean(false);
        AtomicBoolean isRemovalFinished = new AtomicBoolean(false);

        // Created before the workers start because save workers call attachmentBackup.backup and
        // the shutdown path calls waitComplete on it.
        this.attachmentBackup = createAttachmentBackup();
        // Workers are started before any listing, so consumers run while the listing thread is
        // still producing.
        List<Future<?>> downloadProcesses = createNetworkProcesses(isNetworkFinished);
        List<Future<?>> parseProcesses = createParseProcesses(isParseFinished);
        List<Future<?>> saveProcesses = createSaveProcesses(isSaveFinished);
        List<Future<?>> removalProcesses = createRemovalProcesses(isRemovalFinished);

        boolean isSuccess = false;
        try {
            // Deleted folders are handled before the live folders are listed.
            deletedItemsByDeletedFolders();
            backupItems();
            isSuccess = true;
        } catch (Throwable th) {
            downloadMessageQueue.clear();
            mimePayloadQueue.clear();
            saveMessageQueue.clear();
            removalMessageQueue.clear();
            attachmentBackup.clearQueues();
            throw CommonException.build(th);
        } finally {
            try {
                // Each flag is set only after the upstream stage's futures complete: network
                // workers feed the MIME queue, parse workers feed the save queue, and the save
                // worker feeds the attachment backup, so setting a flag earlier could stop a stage
                // while work for it is still arriving.
                isNetworkFinished.set(true);
                ThreadUtils.waitCompleteFutures(downloadProcesses);
                isParseFinished.set(true);
                ThreadUtils.waitCompleteFutures(parseProcesses);
                isSaveFinished.set(true);
                ThreadUtils.waitCompleteFutures(saveProcesses);
                // The removal queue is fed only by the listing thread, which has finished by this
                // point.
                isRemovalFinished.set(true);
                try {
                    ThreadUtils.waitCompleteFutures(removalProcesses);
                } finally {
                    // In a finally block so the attachment backup is always waited for, even when
                    // a removal worker failed.
                    attachmentBackup.waitComplete();
                }
            } catch (Throwable th) {
                // A failure during shutdown marks the run unsuccessful, so the
                // remaining-as-deleted step below is skipped.
                isSuccess = false;
                throw CommonException.build(th);
            } finally {
                // Runs only when listing and every shutdown wait succeeded. The callback handles a
                // remaining message only when its folder is in folderIdsWithProprietaryCheckDelta,
                // processing it as deleted and returning true; messages of other folders get
                // false.
                if (isSuccess) {
                    OutlookUtil.filterAndWriteRemainingAsDeleted(getSessionFactory(), pointRow,
                            getSessionFactory().getDaoFactory().getMessageDao(), 0,
                            messageRow -> {
                                if (folderIdsWithProprietaryCheckDelta.contains(messageRow.getFolderId())) {
                                    OutlookUtil.processDeletedMessage(getSessionFactory(), pointRow, messageRow);
                                    return true;
                                }
                                return false;
                            },
                            "messages");
                }
            }
        }
        // Reached only when backupData returns normally; any exception skips the metrics summary.
        logJobMetricsSummary(jobStart, heapUsedBefore, gcTimeBefore);
    }

    /**
     * Logs two summary lines: the statistics record, and the state of the attachment fallback.
     * elapsedMillis is clamped to at least 1 so the per-second rates never divide by zero; a run
     * measured at 0 ms is reported as 1 ms, giving elapsedSeconds = 0.001.
     */
    private void logJobMetricsSummary(long jobStart, long heapUsedBefore, long gcTimeBefore) {
        long elapsedMillis = Math.max(1, DatetimeUtils.nowMillis() - jobStart);
        // The saved count comes from the detailed item info, which persistMessages increments once
        // per persisted message.
        long savedMessageCount = MessageProcessHelper.getDetailedInfoItems(getSessionFactory(), folderType).getSavedCount().get();
        long totalProcessedSize = getSessionFactory().getProcessedSize().get();

        getSessionFactory().info(statistics.generateStatisticInfo(
                pointRow.getId(),
                elapsedMillis, savedMessageCount, totalProcessedSize,
                SystemUtils.heapUsedBytes() - heapUsedBefore,
                SystemUtils.totalGcTimeMillis() - gcTimeBefore));
        // The attachment backup fields are read only after waitComplete has returned in
        // backupData.
        getSessionFactory().info("MG-MESSAGE-ATTACHMENT-FALLBACK-METRICS: pointId=\"{}\" started={} lazyStart={} "
                        + "activeMs={} baseQueueHighWaterMark={} isQueueHighWaterMark={} oidQueueHighWaterMark={}",
                pointRow.getId(), attachmentBackup.isStarted(), attachmentBackup.isLazyStart(),
                attachmentBackup.getActiveMillis(),
                attachmentBackup.getBaseQueueHighWaterMark(),
                attachmentBackup.getIsQueueHighWaterMark(),
                attachmentBackup.getOidQueueHighWaterMark());
    }

    /**
     * Only for a stream repository that is not full synthetic. Pages through all folders of the
     * point 500 at a time; for every folder of this handler's type with status DELETE, it prepares
     * the previous backups filtered to that folder and writes the remaining messages as deleted.
     */
    private void deletedItemsByDeletedFolders() {
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())
                && getSessionFactory().isNotFullSynthetic()) {
            DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                    .setOffset(0)
                    .setLimit(500);

            List<FolderRow> folderRows;
            do {
                folderRows = getSessionFactory().getDaoFactory().getFolderDao()
                        .getRecursiveFull(pointRow, daoCriteriaBuilder.build());
                // The offset is advanced right after each fetch and the loop stops on the first
                // empty page; with 1200 folders, pages start at 0, 500, 1000 and 1500, and the
                // fourth is empty.
                daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue()
                        + daoCriteriaBuilder.getLimit().longValue());

                for (FolderRow folderRow : folderRows) {
                    if (!Objects.equals(folderRow.getType(), folderType) ||
                            !Objects.equals(folderRow.getStatus(), Status.DELETE)) {
                        continue;
                    }
                    getSessionFactory().info("Delete all messages for deleted folder \"{}\" ({})",
                            folderRow.getDisplayName(), folderRow.getExternalId());
                    MessageRow messageFilter = new MessageRow();
                    messageFilter.setFolderId(folderRow.getId());
                    // The filter holds only the folder id, so the previous backups are prepared
                    // for that one folder. The write that follows takes just the session factory
                    // and point, with no filter of its own.
                    RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, messageFilter,
                            getSessionFactory().getDaoFactory().getMessageDao(), null);
                    OutlookUtil.writeRemainingMessagesAsDeleted(getSessionFactory(), pointRow);
                }
            } while (!folderRows.isEmpty());
        }
    }

    /**
     * Prepares the previous backups for all folders of this type, then pages through the point's
     * folders 500 at a time and lists each live folder of this type through
     * processFolderWithDelta.
     */
    private void backupItems() {
        MessageRow preMessageFilter = new MessageRow();
        // Filter column 3 gets the ids of all folders of this folder type, so one preparation
        // covers every folder listed below.
        preMessageFilter.setColumnValue(3,
                OutlookUtil.getFolderIds(getSessionFactory(), pointRow, folderType));
        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, preMessageFilter,
                getSessionFactory().getDaoFactory().getMessageDao(), null);

        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(500);

        List<FolderRow> folderRows;
        do {
            folderRows = getSessionFactory().getDaoFactory().getFolderDao()
                    .getRecursiveFull(pointRow, daoCriteriaBuilder.build());
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue()
                    + daoCriteriaBuilder.getLimit().longValue());

            for (FolderRow folderRow : folderRows) {
                // Folders with DELETE status were already handled by deletedItemsByDeletedFolders.
                if (Objects.equals(folderRow.getStatus(), Status.DELETE)) {
                    continue;
                }
                if (!Objects.equals(folderRow.getType(), folderType)) {
                    continue;
                }
                // Only the starting mode; processFolderWithDelta may switch to a full listing when
                // no delta link is stored.
                boolean isFullBackup = Objects.equals(pointRow.getType(), BackupType.FULL);
                processFolderWithDelta(folderRow, isFullBackup);
            }
        } while (!folderRows.isEmpty());
    }

    /**
     * Lists one folder page by page and routes each listed message to the download or removal
     * queue. It retries transient listing errors, restarts as a full scan when the delta token has
     * expired, saves the new delta link, and then runs either the proprietary check or the
     * synthetic carry-forward for the folder.
     */
    private void processFolderWithDelta(FolderRow folderRow, boolean isFullBackup) {
        getSessionFactory().info("Process folder \"{}\" => \"{}\":\"{}\"",
                folderRow.getDisplayName(), folderRow.getId(), folderRow.getExternalId());

        final UserRow userRow = getSessionFactory().peekCachedValue(UserRow.class);
        // The returned flag replaces isFullBackup: an incremental run with no stored delta link
        // comes back as true, because it falls back to a full delta listing.
        Pair<Boolean, GateCriteria> deltaCriteriaData = getDeltaLink(userRow, folderRow, isFullBackup);
        GateCriteria deltaCriteria = deltaCriteriaData.getRight();
        isFullBackup = deltaCriteriaData.getLeft();

        // Synthetic and proprietary are exclusive: synthetic needs a delta-link listing, while
        // proprietary needs an incremental point that fell back to a full listing. For example, an
        // incremental point on a folder with no stored link gives isFullBackup = true, synthetic
        // false and proprietary true.
        boolean isSynthetic = needToRunSyntheticFullLogic(isFullBackup);
        boolean isProprietary = needToRunProprietaryCheckDeltaChangesLogic(isSynthetic, isFullBackup, folderRow);

        // External ids of every listed item, collected only when one of the two follow-up steps
        // needs them.
        List<String> folderItemIds = new ArrayList<>();
        IteratorGate<Message> messageIteratorGate = getSessionFactory().getGateFactory()
                .getMessageGate().bind(deltaCriteria);

        // One list-delta measurement per folder, not per page.
        final long listDeltaStart = DatetimeUtils.nowMillis();
        int listDeltaTotalItems = 0;
        // Per-mailbox throttle key shared by all listing calls for this user.
        final GraphMailboxThrottle.Key mailboxKey = keyFor(userRow);
        // Because of the post-increment, the check throws only when the count before the failure
        // is already 20: failures 1 to 20 each sleep and retry, and failure 21 throws. The count
        // resets after every successful page, so the limit applies to consecutive failures.
        final int maxTransientErrorAttempts = 20;
        int transientErrorAttempts = 0;
        boolean restartFullScan = false;
        while (messageIteratorGate.hasNext()) {
            // Called before each page for its effect; the result is not used.
            getSessionFactory().isAborted();
            List<Message> messages = null;
            boolean transientRetry = false;
            // The throttle slot is held only for the page fetch and is released in the finally
            // block whether the page is returned, retried, restarted or thrown.
            GraphMailboxThrottle.acquire(getSessionFactory(), mailboxKey);
            try {
                messages = messageIteratorGate.next(skipItem -> getSessionFactory()
                        .warn("Skip corrupted message item: \"{}\"", skipItem.getUrl()));
            } catch (CommonException commonException) {
                // An expired delta token forces a full rescan of the folder.
                if (Objects.equals(commonException.getCode(), ExceptionCode.RESOURCE_GONE)
                        && !isFullBackup) {
                    getSessionFactory().error(String.format(
                            "Delta token expired; full rescan for folder \"%s\".",
                            folderRow.getDisplayName()), commonException);
                    // The rescan runs after the loop, once the throttle slot is released. It
                    // passes isFullBackup = true, so a second RESOURCE_GONE cannot recurse again. Items already queued from the partial pass stay
                    // queued. The ids collected here are dropped, and the recursive call collects
                    // its own.
                    restartFullScan = true;
                    break;
                }
                // Transient listing errors are retried after a pause, up to the attempt limit.
                if (!Objects.equals(commonException.getCode(), ExceptionCode.NOT_SUPPORTED)) {
                    throw commonException;
                }
                if (transientErrorAttempts++ >= maxTransientErrorAttempts) {
                    throw commonException;
                }
                getSessionFactory().warn(
                        "Transient error listing folder \"{}\", retry attempt {}/{}.",
                        folderRow.getDisplayName(), transientErrorAttempts, maxTransientErrorAttempts,
                        commonException);
                transientRetry = true;
            } finally {
                GraphMailboxThrottle.release(mailboxKey);
            }
            // The one-second pause happens after the throttle slot is released; then the same next
            // call is tried again.
            if (transientRetry) {
                ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
                continue;
            }
            // A successful page resets the consecutive-failure count.
            transientErrorAttempts = 0;
            statistics.recordDeltaPage(messages.size());

            for (Message message : messages) {
                getSessionFactory().isAborted();
                Map<String, Object> removed = message.getRemoved();
                // An empty map lets the reason lookup below run without a null check.
                if (removed == null) {
                    removed = Collections.emptyMap();
                }

                if (isProprietary || isSynthetic) {
                    folderItemIds.add(message.getId());
                }

                // Only the reason "deleted" goes to the removal queue; an item with any other
                // removed reason still goes to the download queue. A full listing is not expected
                // to report deletions, and throws if it does.
                if (Objects.equals("deleted", removed.getOrDefault("reason", ""))) {
                    if (isFullBackup) {
                        throw CommonException.unimplemented();
                    }

                    final long offerStart = DatetimeUtils.nowMillis();
                    QueueUtils.offer(Pair.of(folderRow, message.getId()), removalMessageQueue);
                    getSessionFactory().measure(MeasureType.OFFER).calcInteractionTime(offerStart);
                    statistics.recordRemovalQueue(removalMessageQueue.size());
                } else {
                    final long offerStart = DatetimeUtils.nowMillis();
                    QueueUtils.offer(new DownloadData(userRow, folderRow, message), downloadMessageQueue);
                    getSessionFactory().measure(MeasureType.OFFER).calcInteractionTime(offerStart);
                    statistics.recordDownloadQueue(downloadMessageQueue.size());
                }
                // Counts items sent to either queue for the per-folder list-delta measurement.
                listDeltaTotalItems++;
            }
        }
        // The recursive call does its own measurement, delta-link saving and follow-up step, so
        // this pass returns without doing them.
        if (restartFullScan) {
            processFolderWithDelta(folderRow, true);
            return;
        }
        getSessionFactory().measure(MeasureType.MG_MESSAGE_LIST_DELTA)
                .calcInteractionTime(listDeltaStart, listDeltaTotalItems);

        // Saved only after every page was consumed without a restart.
        persistDeltaLink(folderRow, messageIteratorGate.getDeltaLink());

        // Finds temp savepoint rows that match the listed ids and deletes them from the temp set
        // by internal id. Recording the folder makes the success path of backupData write the temp
        // rows still left in this folder as deleted.
        if (isProprietary) {
            List<MessageRow> existedMessages = getSessionFactory().getDaoFactory().getMessageDao()
                    .getTempLastSavepoint(folderItemIds);
            List<String> internalIdsExistedItems = existedMessages.stream()
                    .map(MessageRow::getId)
                    .collect(Collectors.toList());
            getSessionFactory().getDaoFactory().getMessageDao()
                    .deleteTempLastSavepoint(internalIdsExistedItems);
            folderIdsWithProprietaryCheckDelta.add(folderRow.getId());
        } else if (isSynthetic) {
            processSyntheticFull(folderRow, folderItemIds);
        }
    }

    /**
     * True only for a delta-link listing on a stream repository whose session is of a synthetic
     * type.
     */
    private boolean needToRunSyntheticFullLogic(boolean isFullBackup) {
        if (isFullBackup) {
            return false;
        }
        if (!ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            return false;
        }
        if (BackupUtil.notSyntheticType(getSessionFactory())) {
            return false;
        }

        return true;
    }

    /**
     * True only for an INCREMENTAL point whose listing fell back to full, and never when the
     * synthetic step applies.
     */
    private boolean needToRunProprietaryCheckDeltaChangesLogic(boolean isSynthetic, boolean isFullBackup, FolderRow folderRow) {
        if (isSynthetic) {
            return false;
        }

        if (Objects.equals(pointRow.getType(), BackupType.INCREMENTAL) && isFullBackup) {
            return true;
        }
        return false;
    }

    /**
     * Carries forward previous-backup messages of the folder that the delta did not list. It pages
     * 1000 rows at a time through rows filtered by folder, a DELETE status condition and all
     * parent point ids, and reports each carried message and its attachments as not changed.
     */
    private void processSyntheticFull(FolderRow folderRow, List<String> folderItemIds) {
        // A set, so the per-row membership test does not scan the whole list.
        Set<String> fullMessageExternalIds = new HashSet<>(folderItemIds);
        MessageRow messageFilter = new MessageRow();
        messageFilter.setColumnValue(3, folderRow.getId());
        messageFilter.setColumnValue(22, Condition.create(Status.DELETE));
        messageFilter.setColumnValue(20,
                getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId())
        );

        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOutColumns(RowUtils.buildColumns(MessageRow.class, 0, 20, 1))
                .setOffset(0)
                .setLimit(1000);
        List<MessageRow> messageRows;
        do {
            messageRows = getSessionFactory().getDaoFactory().getMessageDao()
                    .getRecursive(messageFilter, daoCriteriaBuilder);
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue()
                    + daoCriteriaBuilder.getLimit().longValue());

            for (MessageRow messageRow : messageRows) {
                // Rows already written under this point are skipped.
                if (Objects.equals(messageRow.getPointId(), pointRow.getId())) {
                    continue;
                }
                // Ids listed in this folder's delta pages are skipped whether they were queued for
                // download or for removal, because the pipeline handles them.
                if (fullMessageExternalIds.contains(messageRow.getExternalId())) {
                    continue;
                }
                getSessionFactory().getPipeProvider().fileNotChanged(messageRow, pointRow,
                        BlobPrefix.OFFICE365_MAIL);
                // Each carried message and attachment still counts as processed, so progress
                // covers untouched items too.
                MessageProcessHelper.getDetailedInfoItems(getSessionFactory(), folderType)
                        .getProcessedCount().incrementAndGet();

                List<MailAttachmentRow> mailAttachmentRows = getSessionFactory().getDaoFactory()
                        .getMailAttachmentDao().getRows(Collections.singletonList(messageRow.getId()));
                for (MailAttachmentRow mailAttachmentRow : mailAttachmentRows) {
                    getSessionFactory().getPipeProvider().fileNotChanged(
                            mailAttachmentRow, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                    MessageProcessHelper.getDetailedInfoAttachments(getSessionFactory(), folderType)
                            .getProcessedCount().incrementAndGet();
                }
            }
        } while (!messageRows.isEmpty());
    }

    /**
     * Returns whether the listing is full, together with the criteria to list with. A stored,
     * non-empty delta link for the folder means an incremental listing; otherwise a full delta
     * query is built, for example users/{user id}/mailFolders/{folder id}/messages/delta,
     * selecting only the fields the routing needs.
     */
    private Pair<Boolean, GateCriteria> getDeltaLink(
                                                     UserRow userRow,
                                                     FolderRow folderRow,
                                                     boolean isFullBackup
    ) {
        if (!isFullBackup) {
            String deltaLink = OutlookUtil.getDeltaLink(getSessionFactory(), pointRow, folderRow.getId());
            if (StringUtils.notEmpty(deltaLink)) {
                // Attach mailboxKey so re-applying the delta link hits the same
                // per-mailbox throttle bucket as the initial delta-link GET.
                GateCriteria deltaLinkCriteria = GateCriteria.create(deltaLink)
                        .setMailboxKey(keyFor(userRow));
                return Pair.of(false, deltaLinkCriteria);
            }
        }

        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/",
                "users", userRow.getExternalId(), "mailFolders", folderRow.getExternalId(),
                "messages", "delta"))
                .setParam("$select", "id,isDraft,isRead,subject,hasAttachments,parentFolderId")
                .setMailboxKey(keyFor(userRow));
        return Pair.of(true, criteria);
    }

    // Per-mailbox throttle key derived from the user's external id.
    private GraphMailboxThrottle.Key keyFor(UserRow userRow) {
        // The key is built from the session factory and the user's external id.
        return GraphMailboxThrottle.keyFor(getSessionFactory(), userRow.getExternalId());
    }

    /**
     * Stored as a point attribute of code DELTA_LINK whose value is the folder id, a pipe, then
     * the link; an empty link leaves the stored value untouched.
     */
    private void persistDeltaLink(FolderRow folderRow, final String deltaLink) {
        if (StringUtils.isEmpty(deltaLink)) {
            return;
        }
        getSessionFactory().getDaoFactory().getPointAttributeDao().save(
                RepositoryUtil.createStringPointAttribute(getSessionFactory(), pointRow,
                        AttributeCode.DELTA_LINK, String.join("|", folderRow.getId(), deltaLink))
        );
    }

    /**
     * Builds the attachment backup used for the fallback in persistMessages. The target mailbox id
     * is null when no user row is cached; attachments go under the mail-attachment blob prefix and
     * count toward the session's message-attachment detailed info.
     */
    private AttachmentBackup<MailAttachmentRow> createAttachmentBackup() {
        UserRow userRow = getSessionFactory().peekCachedValue(UserRow.class);
        String targetMailboxId = userRow != null ? userRow.getExternalId() : null;
        return new AttachmentBackup<>(getSessionFactory(), pointRow, targetMailboxId, true) {
            @Override
            protected BlobPrefix getPrefix() {
                return BlobPrefix.OFFICE365_MAIL_ATTACHMENT;
            }

            @Override
            protected DetailedInfo getStat() {
                return getSessionFactory().getDetailedMessageAttachments();
            }
        };
    }

    /**
     * Starts four network workers on the download queue. Drafts are fetched whole by an
     * MGMessageDownloader child handler and go straight to the save queue; every other message has
     * its MIME fetched and is passed on to the parse stage.
     */
    private List<Future<?>> createNetworkProcesses(AtomicBoolean isNetworkFinished) {
        List<Future<?>> downloadProcesses = new ArrayList<>();
        for (int i = 0; i < downloadMessageCount; i++) {
            Future<?> downloadProcess = SessionUtil.async(new BulkProcess<>(getSessionFactory(), downloadMessageQueue, isNetworkFinished,
                    1) {

                @Override
                protected void process(List<DownloadData> downloadData) {
                    getSessionFactory().isAborted();
                    for (DownloadData data : downloadData
                    ) {
                        if (Boolean.TRUE.equals(data.message.getDraft())) {
                            statistics.incrementDraftRequest();
                            MGMessageDownloader messageDownloader = new MGMessageDownloader(
                                data.userRow.getExternalId(),
                                pointRow,
                                data.folderRow,
                                data.message);
                            // The child handler's result may be null, which recordDownloadResult
                            // counts as a failed download.
                            DownloadedMessageData messageData = handleChild(messageDownloader);
                            recordDownloadResult(data.message, messageData);
                        } else {
                            enqueueForParse(data);
                        }
                    }
                }
            }, "MGMessageNetwork_" + i);
            downloadProcesses.add(downloadProcess);
        }
        return downloadProcesses;
    }

    /**
     * Downloads a message's MIME bytes on the network thread and queues them for parsing, so the
     * network workers spend no time on parsing. Not-found errors are suppressed for
     * litigation-hold and in-place-hold folders. A null download counts as a failed download and
     * nothing is queued.
     */
    private void enqueueForParse(DownloadData data) {
        // This local comes from the folder row, not from the handler's folderType field.
        FolderType folderType = data.folderRow.getType();
        final boolean suppressNotFound = FolderType.LITIGATION_HOLD.equals(folderType)
                || FolderType.IN_PLACE_HOLD.equals(folderType);

        statistics.incrementMimeRequest();
        long downloadStart = DatetimeUtils.nowMillis();
        byte[] mimeBytes = MimeMessageParseHelper.downloadMimeRfc822(getSessionFactory(),
                data.userRow.getExternalId(),
                data.folderRow,
                data.message,
                suppressNotFound);
        if (mimeBytes == null) {
            recordDownloadResult(data.message, null);
            return;
        }

        // Recorded only for successful downloads; the byte count places the sample in a size
        // bucket.
        statistics.recordMimeDownload(DatetimeUtils.nowMillis() - downloadStart, mimeBytes.length);
        MimePayloadData payload = new MimePayloadData(
                data.userRow.getExternalId(),
                data.folderRow,
                data.message,
                suppressNotFound,
                mimeBytes);
        final long offerStart = DatetimeUtils.nowMillis();
        QueueUtils.offer(payload, mimePayloadQueue);
        getSessionFactory().measure(MeasureType.OFFER).calcInteractionTime(offerStart);
        // Records both the item and byte high-water marks of the MIME queue.
        statistics.recordMimeParseQueue(mimePayloadQueue.size(), mimePayloadQueue.estimatedBytesInUse());
    }

    /**
     * Starts two parse workers that turn queued MIME payloads into save-queue entries.
     */
    private List<Future<?>> createParseProcesses(AtomicBoolean isParseFinished) {
        List<Future<?>> parseProcesses = new ArrayList<>();
        for (int i = 0; i < parseWorkerCount; i++) {
            Future<?> parseProcess = SessionUtil.async(new BulkProcess<MimePayloadData>(
                    getSessionFactory(), mimePayloadQueue, isParseFinished, 1) {

                @Override
                protected void process(List<MimePayloadData> mimeData) {
                    getSessionFactory().isAborted();
                    for (MimePayloadData data : mimeData) {
                        parseAndRecord(data);
                    }
                }
            }, "MGMessageParse_" + i);
            parseProcesses.add(parseProcess);
        }
        return parseProcesses;
    }

    /**
     * Parses the MIME bytes into a message and its attachments, wraps the message as a row for
     * this point and folder, and passes the result to recordDownloadResult. A null parse counts as
     * a failed download; parse time is recorded only on success.
     */
    private void parseAndRecord(MimePayloadData data) {
        long parseStart = DatetimeUtils.nowMillis();
        Pair<Message, List<Attachment<?>>> parsedData = MimeMessageParseHelper.parseDownloadedMime(
                getSessionFactory(),
                data.folderRow,
                data.message,
                data.suppressNotFound,
                data.mimeBytes);
        if (parsedData == null) {
            recordDownloadResult(data.message, null);
            return;
        }

        statistics.recordMimeParse(DatetimeUtils.nowMillis() - parseStart, data.mimeBytes.length);
        final long convertStart = DatetimeUtils.nowMillis();
        MessageWrapper messageWrapper = MessageWrapper.wrap(getSessionFactory(), pointRow,
                data.folderRow.getId(), false, parsedData.getLeft(), false);
        getSessionFactory().measure(MeasureType.MG_MESSAGE_CONVERT).calcInteractionTime(convertStart);
        DownloadedMessageData messageData = new DownloadedMessageData(data.targetMailboxId,
                data.message, messageWrapper, parsedData.getRight());
        recordDownloadResult(data.message, messageData);
    }

    /**
     * The single entry to the save queue for both the draft path and the MIME path, called from
     * network and parse threads. A null result only increments the failure counter; otherwise the
     * draft or MIME counter is chosen from the raw message's draft flag, and the weight is added
     * to the downloaded bytes.
     */
    private void recordDownloadResult(Message rawMessage, DownloadedMessageData messageData) {
        if (messageData == null) {
            statistics.incrementFailedDownload();
            return;
        }

        if (Boolean.TRUE.equals(rawMessage.getDraft())) {
            statistics.incrementDraftCount();
        } else {
            statistics.incrementMimeCount();
        }
        statistics.addDownloadedBytes(messageData.getWeight());

        final long offerStart = DatetimeUtils.nowMillis();
        QueueUtils.offer(messageData, saveMessageQueue);
        getSessionFactory().measure(MeasureType.OFFER).calcInteractionTime(offerStart);
        statistics.recordSaveQueue(saveMessageQueue.size(), saveMessageQueue.estimatedBytesInUse());
    }

    /**
     * Starts the save worker. On INCREMENTAL points it checks each batch against the temp
     * last-savepoint rows before persisting; other point types persist the batch directly.
     */
    private List<Future<?>> createSaveProcesses(AtomicBoolean isSaveFinished) {
        List<Future<?>> saveProcesses = new ArrayList<>();
        for (int i = 0; i < saveMessageCount; i++) {
            Future<?> saveProcess = SessionUtil
                    .async(new BulkProcess<DownloadedMessageData>(getSessionFactory(), saveMessageQueue, isSaveFinished, 10) {

                        @Override
                        protected void process(List<DownloadedMessageData> downloadedMessages) {
                            getSessionFactory().isAborted();
                            if (pointRow.getType() == BackupType.INCREMENTAL) {
                                // Looks up existing rows by the external ids of the whole batch at
                                // once.
                                List<MessageRow> existsMessages = getSessionFactory().getDaoFactory().getMessageDao()
                                        .getTempLastSavepoint(
                                                downloadedMessages.stream()
                                                        .map(DownloadedMessageData::getMessageWrapper)
                                                        .map(MessageWrapper::getItem)
                                                        .map(MessageRow::getExternalId)
                                                        .collect(Collectors.toList())
                                        );
                                getSessionFactory().info("Found \"{}\" messages!", existsMessages.size());

                                // Rows with DELETE status are dropped, as are rows whose folder
                                // differs from the downloaded item's folder, so a message that
                                // moved between folders is treated as new and not compared with
                                // its old row.
                                existsMessages.removeIf(n -> {
                                    if (Objects.equals(n.getStatus(), Status.DELETE)) {
                                        return true;
                                    }

                                    Optional<DownloadedMessageData> sourceMessage = downloadedMessages.stream()
                                            .filter(source -> Objects.equals(n.getExternalId(),
                                                    source.getMessageWrapper().getItem().getExternalId()))
                                            .findFirst();
                                    if (sourceMessage.isPresent()
                                            && !Objects.equals(n.getFolderId(),
                                            sourceMessage.get().getMessageWrapper().getItem().getFolderId())) {
                                        return true;
                                    }

                                    return false;
                                });
                                getSessionFactory().info("Filtered result \"{}\" messages!", existsMessages.size());

                                if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                                    Iterator<DownloadedMessageData> messageIterator = downloadedMessages.iterator();
                                    while (messageIterator.hasNext()) {
                                        DownloadedMessageData messageData = messageIterator.next();
                                        MessageWrapper messageWrapper = messageData.getMessageWrapper();
                                        // On a stream repository an item matching an existing row
                                        // on column 21 is reported as not changed, along with
                                        // every attachment of that existing row, and is removed
                                        // from the batch so it is not persisted again.
                                        if (RowUtils.contains(existsMessages, messageWrapper.getItem(), 21)) {
                                            getSessionFactory().getPipeProvider().fileNotChanged(
                                                    messageWrapper.getItem(), pointRow, BlobPrefix.OFFICE365_MAIL);
                                            MessageProcessHelper.getDetailedInfoItems(getSessionFactory(), folderType)
                                                    .getProcessedCount().incrementAndGet();

                                            MailAttachmentRow mailAttachmentFilter = new MailAttachmentRow();
                                            // The attachment lookup uses the existing row's
                                            // internal id, found by external id among the filtered
                                            // rows.
                                            mailAttachmentFilter.setMessageId(existsMessages.stream()
                                                    .filter(n -> Objects.equals(n.getExternalId(), messageWrapper.getItem().getExternalId()))
                                                    .findFirst().get()
                                                    .getId());
                                            List<MailAttachmentRow> mailAttachmentRows = getSessionFactory()
                                                    .getDaoFactory().getMailAttachmentDao().getRows(mailAttachmentFilter);
                                            for (MailAttachmentRow mailAttachmentRow : mailAttachmentRows) {
                                                getSessionFactory().getPipeProvider().fileNotChanged(
                                                        mailAttachmentRow, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                                                MessageProcessHelper.getDetailedInfoAttachments(getSessionFactory(), folderType)
                                                        .getProcessedCount().incrementAndGet();
                                            }

                                            messageIterator.remove();
                                        }
                                    }
                                } else if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
                                    // On a SaaS repository matching items are only dropped from
                                    // the batch, with no not-changed report.
                                    downloadedMessages.removeIf(n -> RowUtils.contains(
                                            existsMessages, n.getMessageWrapper().getItem(), 21));
                                } else {
                                    throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
                                }
                                getSessionFactory().info("Different checksum \"{}\" messages!", downloadedMessages.size());
                                List<MessageWrapper> itemsResult = downloadedMessages.stream()
                                        .map(DownloadedMessageData::getMessageWrapper)
                                        .collect(Collectors.toList());
                                OutlookUtil.showDifference(
                                        getSessionFactory(),
                                        getSessionFactory().getDaoFactory().getMessageDao(),
                                        existsMessages,
                                        itemsResult,
                                        MessageBackupHandler.MESSAGE_CHECKSUM_INDEXES,
                                        1);
                                // Items still in the batch that match an existing row on column 1
                                // are marked MODIFY before saving.
                                itemsResult.forEach(n -> {
                                    if (RowUtils.contains(existsMessages, n.getItem(), 1)) {
                                        n.getItem().setStatus(Status.MODIFY);
                                    }
                                });

                                // Temp savepoint rows are deleted for every row kept by the
                                // filter, including those whose items were dropped as unchanged,
                                // since existsMessages still holds them.
                                getSessionFactory().getDaoFactory().getMessageDao().deleteTempLastSavepoint(
                                        existsMessages.stream().map(MessageRow::getId).collect(Collectors.toList()));
                            }

                            persistMessages(downloadedMessages);
                        }
                    }, "MGMessageSave_" + i);
            saveProcesses.add(saveProcess);
        }
        return saveProcesses;
    }

    /**
     * Persists each message with its parsed attachments, adds its stored size to the session's
     * processed size, and counts it as both processed and saved. When the raw message reports
     * attachments but parsing produced none, it also hands the attachment backup a listing of
     * users/{mailbox}/messages/{id}/attachments, with $top 999, keyed by the mailbox throttle and
     * tied to the message's internal id.
     */
    private void persistMessages(List<DownloadedMessageData> items) {
        DetailedInfo detailedInfoItems = MessageProcessHelper.getDetailedInfoItems(
                getSessionFactory(), folderType);
        final long persistStart = DatetimeUtils.nowMillis();
        for (DownloadedMessageData item : items) {
            long processedSize = MessageProcessHelper.persistMessageData(
                    getSessionFactory(),
                    pointRow,
                    folderType,
                    item.getMessageWrapper(),
                    item.getAttachments());
            getSessionFactory().getProcessedSize().addAndGet(processedSize);

            if (Boolean.TRUE.equals(item.getRawMessage().getHasAttachments())
                    && item.getAttachments().isEmpty()) {
                String messagePath = String.join("/",
                        "users", item.getTargetMailboxId(),
                        "messages", item.getRawMessage().getId());
                statistics.incrementAttachmentFallbackInvocation();
                attachmentBackup.backup(getSessionFactory().getGateFactory().getAttachmentGate()
                                .listHolder(Office365Util
                                                .createCriteriaV1(String.join("/", messagePath, "attachments"))
                                                .setParam("$select", AttachmentBackup.ATTACHMENT_OUT_COLUMNS)
                                                .setParam("$top", 999)
                                                .setMailboxKey(
                                                        GraphMailboxThrottle.keyFor(getSessionFactory(), item.getTargetMailboxId())),
                                        null,
                                        null),
                        item.getMessageWrapper().getItem().getId());
            }
            detailedInfoItems.getProcessedCount().incrementAndGet();
            detailedInfoItems.getSavedCount().incrementAndGet();
        }
        // One measurement and one statistics record per batch, not per message.
        final long persistElapsed = DatetimeUtils.nowMillis() - persistStart;
        getSessionFactory().measure(MeasureType.MG_MESSAGE_PERSIST)
                .calcInteractionTime(persistStart, items.size());
        statistics.recordPersistBatch(items.size(), persistElapsed);
    }

    /**
     * Starts the removal worker that applies delta deletions to rows of earlier backups.
     */
    private List<Future<?>> createRemovalProcesses(AtomicBoolean isRemovalFinished) {
        List<Future<?>> removalProcesses = new ArrayList<>();
        for (int i = 0; i < removalMessageCount; i++) {
            Future<?> removalProcess = SessionUtil
                    .async(new BulkProcess<Pair<FolderRow, String>>(getSessionFactory(), removalMessageQueue,
                            isRemovalFinished, 100) {

                        @Override
                        protected void process(List<Pair<FolderRow, String>> messageIdsData) {
                            // For each pair the existing row is found by folder id and external
                            // id; when none exists the message was never backed up in that folder
                            // and is skipped, otherwise it is processed as deleted and saved.
                            for (Pair<FolderRow, String> messageIdData : messageIdsData) {
                                getSessionFactory().isAborted();
                                MessageRow messageRow = getExistingMessageRow(
                                        messageIdData.getLeft().getId(),
                                        messageIdData.getRight());
                                if (Objects.isNull(messageRow)) {
                                    continue;
                                }
                                OutlookUtil.processDeletedMessage(getSessionFactory(), pointRow, messageRow);
                                getSessionFactory().getDaoFactory().getMessageDao().save(messageRow);
                            }
                        }
                    }, "MGMessageRemoval_" + i);
            removalProcesses.add(removalProcess);
        }
        return removalProcesses;
    }

    /**
     * Runs a single-value select filtered on external id and folder id, reading column 0, and uses
     * the returned value as the message id to load the full row. A null or empty value yields
     * null.
     */
    private MessageRow getExistingMessageRow(String folderId, String externalMessageId) {
        MessageRow toFindMessageRow = new MessageRow();
        toFindMessageRow.setExternalId(externalMessageId);
        toFindMessageRow.setFolderId(folderId);
        String actualMessageId = getSessionFactory().getDaoFactory().getSystemDao().singleQuery(
                RowUtils.createSelect(toFindMessageRow, DaoCriteria.newBuilder()
                        .setMaxColumns(RowUtils.buildColumns(MessageRow.class, 0))
                        .setOrderColumns(RowUtils.buildColumns(MessageRow.class))
                        .build()),
                RowUtils.mapSqlParameters(toFindMessageRow),
                String.class);

        return StringUtils.isEmpty(actualMessageId) ?
                null : getSessionFactory().getDaoFactory().getMessageDao().get(actualMessageId);
    }

    /**
     * One listed message with the user and folder it was listed under, as queued by the listing
     * thread.
     */
    private record DownloadData(UserRow userRow, FolderRow folderRow, Message message) {
    }

    /**
     * A downloaded MIME payload waiting to be parsed; its weight on the MIME queue is
     * mimeBytes.length.
     */
    private record MimePayloadData(String targetMailboxId, FolderRow folderRow, Message message,
                                   boolean suppressNotFound, byte[] mimeBytes) {
    }

    /**
     * Run-wide counters. High-water marks are raised with updateAndGet and Math.max, so concurrent
     * callers never lower them; recording 7 after 12 leaves 12.
     */
    private static final class MessageBackupStatistics {
        private final AtomicLong deltaPageCount = new AtomicLong(0);
        private final AtomicLong listedMessageCount = new AtomicLong(0);
        private final AtomicLong mimeRequestCount = new AtomicLong(0);
        private final AtomicLong draftRequestCount = new AtomicLong(0);
        private final AtomicLong downloadedBytes = new AtomicLong(0);
        private final AtomicLong draftCount = new AtomicLong(0);
        private final AtomicLong mimeCount = new AtomicLong(0);
        private final AtomicLong failedDownloadCount = new AtomicLong(0);
        private final AtomicLong attachmentFallbackInvocationCount = new AtomicLong(0);
        private final AtomicInteger downloadQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicInteger mimeParseQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicLong mimeParseQueueByteHighWaterMark = new AtomicLong(0);
        private final AtomicInteger saveQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicLong saveQueueByteHighWaterMark = new AtomicLong(0);
        private final AtomicInteger removalQueueHighWaterMark = new AtomicInteger(0);
        private final SizeLatencyBucket[] mimeDownloadBuckets = SizeLatencyBucket.newSet();
        private final SizeLatencyBucket[] mimeParseBuckets = SizeLatencyBucket.newSet();
        private final AtomicLong persistBatchCount = new AtomicLong(0);
        private final AtomicLong persistItemCount = new AtomicLong(0);
        private final AtomicLong persistMillis = new AtomicLong(0);

        /**
         * The listed count includes items routed to the removal queue.
         */
        void recordDeltaPage(int itemCount) {
            deltaPageCount.incrementAndGet();
            listedMessageCount.addAndGet(itemCount);
        }

        void recordDownloadQueue(int queueSize) {
            downloadQueueHighWaterMark.updateAndGet(previous -> Math.max(previous, queueSize));
        }

        void recordMimeParseQueue(int queueSize, long queueBytes) {
            mimeParseQueueHighWaterMark.updateAndGet(previous -> Math.max(previous, queueSize));
            mimeParseQueueByteHighWaterMark.updateAndGet(previous -> Math.max(previous, queueBytes));
        }

        void recordSaveQueue(int queueSize, long queueBytes) {
            saveQueueHighWaterMark.updateAndGet(previous -> Math.max(previous, queueSize));
            saveQueueByteHighWaterMark.updateAndGet(previous -> Math.max(previous, queueBytes));
        }

        void recordRemovalQueue(int queueSize) {
            removalQueueHighWaterMark.updateAndGet(previous -> Math.max(previous, queueSize));
        }

        void incrementMimeRequest() {
            mimeRequestCount.incrementAndGet();
        }

        void incrementDraftRequest() {
            draftRequestCount.incrementAndGet();
        }

        void recordMimeDownload(long elapsedMillis, long bytes) {
            SizeLatencyBucket.recordInto(mimeDownloadBuckets, elapsedMillis, bytes);
        }

        void recordMimeParse(long elapsedMillis, long bytes) {
            SizeLatencyBucket.recordInto(mimeParseBuckets, elapsedMillis, bytes);
        }

        void addDownloadedBytes(long bytes) {
            downloadedBytes.addAndGet(bytes);
        }

        void incrementDraftCount() {
            draftCount.incrementAndGet();
        }

        void incrementMimeCount() {
            mimeCount.incrementAndGet();
        }

        void incrementFailedDownload() {
            failedDownloadCount.incrementAndGet();
        }

        void incrementAttachmentFallbackInvocation() {
            attachmentFallbackInvocationCount.incrementAndGet();
        }

        void recordPersistBatch(int itemCount, long elapsedMillis) {
            persistBatchCount.incrementAndGet();
            persistItemCount.addAndGet(itemCount);
            persistMillis.addAndGet(elapsedMillis);
        }

        /**
         * Builds the single metrics line. Rates divide by elapsedSeconds, which is at least 0.001
         * because the caller clamps elapsedMillis to 1. For example, 5000 saved messages in 20000
         * ms gives messagesPerSec=250.00, and 512 MiB downloaded in the same time gives
         * downloadedMiBPerSec=25.60.
         */
        String generateStatisticInfo(Object pointId, long elapsedMillis, long savedMessageCount,
                                     long totalProcessedSize, long heapUsedDeltaBytes, long gcTimeDeltaMillis) {
            double elapsedSeconds = elapsedMillis / 1000.0;
            return String.format(
                    "MG-MESSAGE-BACKUP-METRICS: pointId=\"%s\" elapsedMs=%d messagesSaved=%d messagesPerSec=%.2f "
                            + "downloaded=%s downloadedMiBPerSec=%.2f repository=%s repositoryMiBPerSec=%.2f "
                            + "deltaPages=%d listedMessages=%d mimeRequests=%d draftRequests=%d draftCount=%d "
                            + "mimeCount=%d failedDownloadCount=%d mimeDownload=[%s] mimeParse=[%s] "
                            + "persistBatches=%d persistItems=%d persistMs=%d attachmentFallbackInvocations=%d downloadQueueHighWaterMark=%d "
                            + "mimeParseQueueHighWaterMark=%d mimeParseQueueByteHighWaterMark=%s "
                            + "saveQueueHighWaterMark=%d saveQueueByteHighWaterMark=%s removalQueueHighWaterMark=%d "
                            + "heapUsedDelta=%s gcTimeDeltaMs=%d",
                    pointId,
                    elapsedMillis,
                    savedMessageCount,
                    savedMessageCount / elapsedSeconds,
                    ConverterUtils.formatSize(downloadedBytes.get()),
                    downloadedBytes.get() / (1024.0 * 1024.0) / elapsedSeconds,
                    ConverterUtils.formatSize(totalProcessedSize),
                    totalProcessedSize / (1024.0 * 1024.0) / elapsedSeconds,
                    deltaPageCount.get(),
                    listedMessageCount.get(),
                    mimeRequestCount.get(),
                    draftRequestCount.get(),
                    draftCount.get(),
                    mimeCount.get(),
                    failedDownloadCount.get(),
                    SizeLatencyBucket.toSummaryFragment(mimeDownloadBuckets),
                    SizeLatencyBucket.toSummaryFragment(mimeParseBuckets),
                    persistBatchCount.get(),
                    persistItemCount.get(),
                    persistMillis.get(),
                    attachmentFallbackInvocationCount.get(),
                    downloadQueueHighWaterMark.get(),
                    mimeParseQueueHighWaterMark.get(),
                    ConverterUtils.formatSize(mimeParseQueueByteHighWaterMark.get()),
                    saveQueueHighWaterMark.get(),
                    ConverterUtils.formatSize(saveQueueByteHighWaterMark.get()),
                    removalQueueHighWaterMark.get(),
                    ConverterUtils.formatSize(heapUsedDeltaBytes),
                    gcTimeDeltaMillis
            );
        }
    }

    /**
     * Groups per-object latency measurements into size classes (< 100 KiB, < 1 MiB, < 10 MiB
     * and >= 10 MiB). Object sizes are the MIME payload byte counts.
     */
    private static final class SizeLatencyBucket {
        /**
         * The thresholds are 102,400, 1,048,576 and 10,485,760 bytes; each is an exclusive upper
         * bound for the bucket below it.
         */
        private static final long MEDIUM_THRESHOLD_BYTES = 100L * 1024L;
        private static final long LARGE_THRESHOLD_BYTES = 1024L * 1024L;
        private static final long XLARGE_THRESHOLD_BYTES = 10L * 1024L * 1024L;

        private final String label;
        private final AtomicLong count = new AtomicLong(0);
        private final AtomicLong totalBytes = new AtomicLong(0);
        private final AtomicLong totalLatencyMillis = new AtomicLong(0);
        private final AtomicLong maxLatencyMillis = new AtomicLong(0);

        private SizeLatencyBucket(String label) {
            this.label = label;
        }

        /**
         * Array order must match the indexes returned by indexFor.
         */
        static SizeLatencyBucket[] newSet() {
            return new SizeLatencyBucket[] {
                    new SizeLatencyBucket("<100KiB"),
                    new SizeLatencyBucket("<1MiB"),
                    new SizeLatencyBucket("<10MiB"),
                    new SizeLatencyBucket(">=10MiB")
            };
        }

        /**
         * Picks the bucket by payload size and adds one latency sample to it.
         */
        static void recordInto(SizeLatencyBucket[] buckets, long latencyMillis, long bytes) {
            int idx = indexFor(bytes);
            buckets[idx].record(latencyMillis, bytes);
        }

        /**
         * Joins the fragments of all buckets with single spaces, in array order.
         */
        static String toSummaryFragment(SizeLatencyBucket[] buckets) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < buckets.length; i++) {
                if (i > 0) {
                    sb.append(" ");
                }
                sb.append(buckets[i].toSummaryFragment());
            }
            return sb.toString();
        }

        /**
         * For example, 150,000 bytes is not below 102,400 but is below 1,048,576, so it goes to
         * index 1, "<1MiB"; exactly 102,400 bytes also goes to index 1.
         */
        private static int indexFor(long bytes) {
            if (bytes < MEDIUM_THRESHOLD_BYTES) {
                return 0;
            }
            if (bytes < LARGE_THRESHOLD_BYTES) {
                return 1;
            }
            if (bytes < XLARGE_THRESHOLD_BYTES) {
                return 2;
            }
            return 3;
        }

        /**
         * Each field is updated atomically on its own; the maximum uses updateAndGet, so
         * concurrent samples never lower it.
         */
        private void record(long elapsedMillis, long bytes) {
            count.incrementAndGet();
            totalBytes.addAndGet(bytes);
            totalLatencyMillis.addAndGet(elapsedMillis);
            maxLatencyMillis.updateAndGet(previous -> Math.max(previous, elapsedMillis));
        }

        /**
         * An empty bucket reports avgMs 0.0 rather than dividing by zero; 4 samples totalling 1000
         * ms give avgMs=250.0.
         */
        private String toSummaryFragment() {
            long n = count.get();
            double avgMs = n == 0 ? 0.0 : totalLatencyMillis.get() / (double) n;
            return String.format("%s(count=%d,avgMs=%.1f,maxMs=%d,bytes=%s)",
                    label,
                    n,
                    avgMs,
                    maxLatencyMillis.get(),
                    ConverterUtils.formatSize(totalBytes.get())
            );
        }
    }

}
