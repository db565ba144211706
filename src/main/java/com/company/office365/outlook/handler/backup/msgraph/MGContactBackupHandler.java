/*
 * Backs up the Outlook contacts of one user through Microsoft Graph delta listings, for one backup
 * point. The calling thread pages through the contact folders, lists each folder's changes and
 * puts records on bounded queues. Four download workers skip contacts that are provably unchanged
 * and fetch missing extended properties. One persist worker saves blobs and rows and requests
 * photos, one removal worker marks deleted contacts, and photo loader and saver workers fetch and
 * store pictures. A shared sequence number and a lock keep the saves and removals of one contact
 * in order. Workers are stopped from producer to consumer, and only a run that completes marks
 * remaining rows as deleted and logs a metrics line.
 */
package com.company.office365.outlook.handler.backup.msgraph;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.GateCriteria;
import com.company.core.data.MeasureType;
import com.company.core.data.SessionFactory;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.handler.BulkProcess;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.ProcessData;
import com.company.core.process.ProcessHolder;
import com.company.core.process.ProcessResult;
import com.company.core.util.BackupUtil;
import com.company.core.util.GraphMailboxThrottle;
import com.company.core.util.ProcessUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.handler.backup.ContactBackupHandler;
import com.company.office365.outlook.handler.backup.worker.ContentLoader;
import com.company.office365.outlook.handler.backup.worker.OidSaver;
import com.company.office365.outlook.util.ContactWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.CommonUtils;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.SystemUtils;
import com.company.product.util.ThreadUtils;
import com.company.controller.data.ExtendedInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;

public class MGContactBackupHandler extends AbstractVoidHandler<OutlookSessionFactory<?, ?>> {

    // Worker counts, queue capacities and batch sizes of the contact pipelines.
    private static final int DOWNLOAD_WORKER_COUNT = 4;
    private static final int PERSIST_WORKER_COUNT = 1;
    private static final int REMOVAL_WORKER_COUNT = 1;

    private static final int DOWNLOAD_QUEUE_CAPACITY = 1000;
    private static final int REMOVAL_QUEUE_CAPACITY = 1000;
    private static final int ENRICHED_QUEUE_CAPACITY = 1000;
    private static final int DOWNLOAD_BATCH_CHUNK = 100;
    private static final int PERSIST_BATCH_CHUNK = 100;
    /**
     * Contacts listed by processFolder that may need saving, consumed by the four download workers
     * in batches.
     */
    private final BlockingQueue<DownloadData> downloadItemQueue = new LinkedBlockingQueue<>(DOWNLOAD_QUEUE_CAPACITY);
    /**
     * Contacts the delta listing reported as deleted, consumed by the single removal worker.
     */
    private final BlockingQueue<RemovalData> removalItemQueue = new LinkedBlockingQueue<>(REMOVAL_QUEUE_CAPACITY);
    /**
     * Contacts that passed the download step with any fetched extended properties merged in,
     * waiting for the single persist worker.
     */
    private final BlockingQueue<EnrichedData> enrichedItemQueue = new LinkedBlockingQueue<>(ENRICHED_QUEUE_CAPACITY);
    /**
     * Numbers every listed contact, whether it goes to the download queue or the removal queue, so
     * both kinds of record share one increasing order.
     */
    private final AtomicLong downloadSequence = new AtomicLong();
    /**
     * Highest sequence applied so far for each folderId|externalId key, written only through
     * shouldApply; entries stay for the whole run.
     */
    private final Map<String, Long> lastAppliedSequenceByKey = new ConcurrentHashMap<>();
    /**
     * Held by the persist worker and the removal worker for a whole batch, so a save and a
     * deletion never interleave and each batch's lookup sees rows exactly as the other worker left
     * them.
     */
    private final ReentrantLock persistRemoveLock = new ReentrantLock();
    /**
     * Photo requests registered by persistEnrichedContact and taken by the four photo loader
     * workers.
     */
    private final BlockingQueue<ProcessData<InputStream, ContactRow>> contentQueue = new LinkedBlockingQueue<>(200);
    /**
     * Fetched photo streams passed from the loaders to the saver workers, which close each stream
     * once it is stored.
     */
    protected BlockingQueue<ProcessResult<InputStream, ContactRow>> contentSaveQueue = new LinkedBlockingQueue<>(100);
    /**
     * Filled by the listing thread and by every worker, and read once by logJobMetricsSummary
     * after all workers have stopped.
     */
    private final ContactBackupStatistics statistics = new ContactBackupStatistics();
    private final PointRow pointRow;
    /**
     * Folders that were listed from the start during an incremental backup. processFolder fills it
     * on the listing thread, and the final predicate in backupData reads it on that same thread
     * after every worker has stopped.
     */
    private final Set<String> folderIdsWithProprietaryCheckDelta = new HashSet<>();


    /**
     * Every read and write in this handler is scoped to this point row.
     */
    public MGContactBackupHandler(PointRow pointRow) {
        this.pointRow = pointRow;
    }

    @Override
    protected void voidHandle() {
        // The contact counter is finished inside backupData, between the persist shutdown and the
        // photo shutdown; the attachment counter is finished below even when backupData throws.
        getSessionFactory().getDetailedContacts().started();
        getSessionFactory().getDetailedContactAttachments().started();
        try {
            // The whole backup, worker startup and shutdown included, runs inside a single
            // TransactionalProvider wrap for this session factory.
            TransactionalProvider.wrap((Runnable) this::backupData, getSessionFactory());
        } finally {
            getSessionFactory().getDetailedContactAttachments().finished();
        }
    }

    /**
     * Starts every worker pool before anything is listed, so queues drain while they fill. It then
     * handles deleted folders and lists the live ones. The workers are shut down in a fixed order,
     * and remaining rows are marked as deleted only when nothing failed.
     */
    private void backupData() {
        final var jobStart = DatetimeUtils.nowMillis();
        final var heapUsedBefore = SystemUtils.heapUsedBytes();
        final var gcTimeBefore = SystemUtils.totalGcTimeMillis();

        // Each pool gets its own flag. The flag is set right before that pool is awaited, as the
        // signal that its queue will receive nothing more.
        final AtomicBoolean downloadItemFinished = new AtomicBoolean(false);
        final List<Future<?>> downloadFutures = createContactDownloadFutures(downloadItemFinished);

        final AtomicBoolean persistFinished = new AtomicBoolean(false);
        final List<Future<?>> persistFutures = createContactPersistFutures(persistFinished);

        final AtomicBoolean removeFinished = new AtomicBoolean(false);
        final List<Future<?>> removeFutures = createContactRemoveFutures(removeFinished);

        final AtomicBoolean contentFinished = new AtomicBoolean(false);
        final List<Future<?>> contentFutures = createContentLoaderFutures(contentFinished);

        final AtomicBoolean oidFinished = new AtomicBoolean(false);
        final List<Future<?>> oidFutures = createOidFutures(oidFinished);

        boolean isSuccess = false;

        try {
            deletedItemsByDeletedFolders();
            backupItems();
            isSuccess = true;
        } catch (final Throwable th) {
            // On failure, pending items are dropped from every queue so that shutting the workers
            // down below does not go on to process them.
            removalItemQueue.clear();
            downloadItemQueue.clear();
            enrichedItemQueue.clear();
            contentQueue.clear();
            contentSaveQueue.clear();
            throw CommonException.build(th);
        } finally {
            // Shutdown follows the data flow: removal, then download, then persist, which consumes
            // what download produced, then the photo loaders fed by persist, then the savers fed
            // by the loaders. Each step sits in a finally block, so a failing wait still stops
            // every later pool.
            try {
                try {
                    removeFinished.set(true);
                    getSessionFactory().info("Waiting finished contact remove worker...");
                    ThreadUtils.waitCompleteFutures(removeFutures);
                } finally {
                    try {
                        downloadItemFinished.set(true);
                        getSessionFactory().info("Waiting finished contact download worker...");
                        ThreadUtils.waitCompleteFutures(downloadFutures);
                    } finally {
                        try {
                            persistFinished.set(true);
                            getSessionFactory().info("Waiting finished contact persist worker...");
                            ThreadUtils.waitCompleteFutures(persistFutures);
                        } finally {
                            try {
                                getSessionFactory().getDetailedContacts().finished();
                            } finally {
                                waitComplete(contentFinished, contentFutures, oidFinished, oidFutures);
                            }
                        }
                    }
                }
            } catch (final Throwable th) {
                // A failure while stopping the workers also cancels the remaining-as-deleted step
                // below.
                isSuccess = false;
                throw CommonException.build(th);
            } finally {
                if (isSuccess) {
                    // Runs only when listing and every worker wait succeeded. Rows in folders
                    // recorded in folderIdsWithProprietaryCheckDelta get processDeletedContact and
                    // the predicate returns true. Rows in any other folder return false.
                    OutlookUtil.filterAndWriteRemainingAsDeleted(getSessionFactory(), pointRow,
                            getSessionFactory().getDaoFactory().getContactDao(), 0,
                            contactRow -> {
                                if (folderIdsWithProprietaryCheckDelta.contains(contactRow.getFolderId())) {
                                    OutlookUtil.processDeletedContact(getSessionFactory(), pointRow, contactRow);
                                    return true;
                                }
                                return false;
                            },
                            "contacts");
                }
            }
        }

        // Reached only when no exception left the try block, so failed runs log no metrics line.
        logJobMetricsSummary(jobStart, heapUsedBefore, gcTimeBefore);
    }

    /**
     * The 1 ms floor keeps the per-second rates finite. Heap and GC figures are differences from
     * the values captured when backupData started, and the heap delta can be negative if garbage
     * was collected meanwhile.
     */
    private void logJobMetricsSummary(final long jobStart, final long heapUsedBefore, final long gcTimeBefore) {
        final var elapsedMillis = Math.max(1L, DatetimeUtils.nowMillis() - jobStart);
        final var savedContacts = getSessionFactory().getDetailedContacts().getSavedCount().get();
        final var processedSize = getSessionFactory().getProcessedSize().get();
        final var heapUsedDelta = SystemUtils.heapUsedBytes() - heapUsedBefore;
        final var gcTimeDelta = SystemUtils.totalGcTimeMillis() - gcTimeBefore;
        getSessionFactory().info(statistics.generateStatisticInfo(pointRow.getId(), elapsedMillis, savedContacts,
                processedSize, heapUsedDelta, gcTimeDelta));
    }

    /**
     * Four download workers share downloadItemQueue. Each BulkProcess calls process with a list of
     * queued DownloadData, using DOWNLOAD_BATCH_CHUNK as its batch size argument.
     */
    private List<Future<?>> createContactDownloadFutures(final AtomicBoolean finished) {
        var futures = new ArrayList<Future<?>>();
        for (int i = 0; i < DOWNLOAD_WORKER_COUNT; i++) {
            var future = SessionUtil.async(new BulkProcess<DownloadData>(getSessionFactory(), downloadItemQueue, finished, DOWNLOAD_BATCH_CHUNK) {

                @Override
                protected void process(final List<DownloadData> items) {
                    // One query per folder in the batch finds the stored rows, keyed by
                    // folderId|externalId.
                    final var existingByKey = bulkLookupExistingContacts(items.stream()
                            .map(data -> Pair.<FolderRow, String>of(data.folderRow, data.contact.getId()))
                            .toList());

                    final var needsWrap = new ArrayList<DownloadData>();
                    for (final var data : items) {
                        final var existingRow = existingByKey.get(bulkKey(data.folderRow.getId(), data.contact.getId()));
                        // A contact whose id, timestamps, change key and folder all match its
                        // stored row is neither converted nor saved. It is only counted as
                        // processed, and in a stream repository its contact and photo blobs are
                        // reported to the pipe provider as not changed.
                        if (isProvablyUnchanged(existingRow, data.contact, data.folderRow)) {
                            getSessionFactory().getDetailedContacts().getProcessedCount().incrementAndGet();
                            if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                                getSessionFactory().getPipeProvider()
                                        .fileNotChanged(existingRow, pointRow, BlobPrefix.OFFICE365_CONTACT);
                                getSessionFactory().getPipeProvider()
                                        .fileNotChanged(existingRow, pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                            }
                        } else {
                            needsWrap.add(data);
                        }
                    }
                    if (needsWrap.isEmpty()) {
                        return;
                    }

                    // The first loop creates a holder for each contact that needs extended
                    // properties, and the second reads the results, so no result is read until
                    // every request of the batch has been created.
                    final List<Pair<DownloadData, ProcessHolder<Pair<GateCriteria, SessionFactory>, Contact>>> enrichmentHolders = new ArrayList<>();
                    final var enrichStart = DatetimeUtils.nowMillis();
                    for (final var data : needsWrap) {
                        if (needsExtendedProperties(data.contact, data.folderRow)) {
                            // Asks the v1 endpoint for this user, folder and contact for only the
                            // id with the extended properties expanded, under the user's throttle
                            // key.
                            final GateCriteria extendedPropertiesCriteria = Office365Util.createCriteriaV1(
                                            String.join("/", "users",
                                                    data.userRow.getExternalId(),
                                                    "contactFolders",
                                                    data.folderRow.getExternalId(),
                                                    "contacts",
                                                    data.contact.getId()))
                                    .setParam("$expand", OutlookUtil.expandAdditionalContactInfo())
                                    .setParam("$select", "id")
                                    .setMailboxKey(keyFor(data.userRow));
                            enrichmentHolders.add(Pair.of(data, getSessionFactory().getGateFactory()
                                    .getContactGate()
                                    .getHolder(extendedPropertiesCriteria)));
                        }
                    }
                    for (final var pair : enrichmentHolders) {
                        final Contact enriched = pair.getRight().getResult();
                        // A null result leaves the contact as listed. The contact is changed in
                        // place, so the DownloadData offered below carries the merged properties.
                        if (Objects.nonNull(enriched)) {
                            pair.getLeft().contact.setSingleValueExtendedProperties(enriched.getSingleValueExtendedProperties());
                        }
                    }
                    // Timing is recorded once per batch, covering all holders together.
                    if (!enrichmentHolders.isEmpty()) {
                        getSessionFactory().measure(MeasureType.MG_CONTACT_EXT_PROPS)
                                .calcInteractionTime(enrichStart, enrichmentHolders.size());
                        statistics.recordEnrichment(enrichmentHolders.size(), DatetimeUtils.nowMillis() - enrichStart);
                    }

                    // Every contact that was not provably unchanged goes on to the persist worker,
                    // whether or not it needed enrichment.
                    for (final var data : needsWrap) {
                        final var offerStart = DatetimeUtils.nowMillis();
                        QueueUtils.offer(new EnrichedData(data), enrichedItemQueue);
                        getSessionFactory().measure(MeasureType.OFFER)
                                .calcInteractionTime(offerStart);
                        statistics.recordEnrichedQueue(enrichedItemQueue.size());
                    }
                }
            }, "MGContactDownload_" + i);
            futures.add(future);
        }
        return futures;
    }

    /**
     * A single persist worker drains enrichedItemQueue, with PERSIST_BATCH_CHUNK as its batch size
     * argument.
     */
    private List<Future<?>> createContactPersistFutures(final AtomicBoolean finished) {
        var futures = new ArrayList<Future<?>>();
        for (int i = 0; i < PERSIST_WORKER_COUNT; i++) {
            var future = SessionUtil.async(new BulkProcess<EnrichedData>(getSessionFactory(), enrichedItemQueue, finished, PERSIST_BATCH_CHUNK) {

                @Override
                protected void process(final List<EnrichedData> items) {
                    // Taken before the lookup, so the removal worker cannot change these rows
                    // between this batch's lookup and its saves.
                    persistRemoveLock.lock();
                    try {
                        // A fresh lookup under the lock reflects rows written by the removal
                        // worker or by earlier persist batches since the download step looked.
                        final var existingByKey = bulkLookupExistingContacts(items.stream()
                                .map(enrichedData -> Pair.<FolderRow, String>of(enrichedData.data.folderRow,
                                        enrichedData.data.contact.getId()))
                                .toList());
                        for (final var enrichedData : items) {
                            persistEnrichedContact(enrichedData, existingByKey);
                        }
                    } finally {
                        persistRemoveLock.unlock();
                    }
                }
            }, "MGContactPersist_" + i);
            futures.add(future);
        }
        return futures;
    }

    /**
     * Drops the record when a newer sequence for the same contact was already applied, then
     * converts the contact. If the stored row has the same checksum, nothing is written; otherwise
     * the blob and row are saved and a photo request is queued.
     */
    private void persistEnrichedContact(final EnrichedData enrichedData, final Map<String, ContactRow> existingByKey) {
        final var data = enrichedData.data;
        final var sequenceKey = bulkKey(data.folderRow.getId(), data.contact.getId());
        // Example: a contact is queued for download at sequence 12 and for removal at 15. If the
        // removal batch ran first, the map holds 15, so sequence 12 is dropped here.
        if (!shouldApply(sequenceKey, data.sequence)) {
            return;
        }

        final var convertStart = DatetimeUtils.nowMillis();
        // The wrapper builds the row and the blob from the listed contact. Its checksum is what
        // gets compared with the stored row below.
        final var wrapper = ContactWrapper.wrap(getSessionFactory(), pointRow, data.folderRow.getId(), data.contact);
        getSessionFactory().measure(MeasureType.MG_CONTACT_CONVERT)
                .calcInteractionTime(convertStart);
        statistics.recordConversion(DatetimeUtils.nowMillis() - convertStart);

        final var existContactRow = existingByKey.get(sequenceKey);
        // A stored row with a different checksum is saved with status MODIFY. A contact with no
        // stored row keeps whatever status the wrapper gave it.
        if (Objects.nonNull(existContactRow)) {
            // Same checksum: the contact is counted as processed with no blob write, no row write
            // and no photo request. In a stream repository both of its blobs are reported as not
            // changed.
            if (Objects.equals(existContactRow.getChecksum(), wrapper.getItem().getChecksum())) {
                getSessionFactory().getDetailedContacts().getProcessedCount().incrementAndGet();
                if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                    getSessionFactory().getPipeProvider()
                            .fileNotChanged(wrapper.getItem(), pointRow, BlobPrefix.OFFICE365_CONTACT);
                    getSessionFactory().getPipeProvider()
                            .fileNotChanged(wrapper.getItem(), pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                }
                return;
            }

            OutlookUtil.showDifference(getSessionFactory(),
                    getSessionFactory().getDaoFactory().getContactDao(),
                    Collections.singletonList(existContactRow),
                    Collections.singletonList(wrapper),
                    ContactBackupHandler.CONTACT_CHECKSUM_INDEXES,
                    1);
            wrapper.getItem().setStatus(Status.MODIFY);
        }

        // The base path is the contact's resource path under the user and folder. The photo
        // request below appends photo/$value to it.
        wrapper.setBasePath(String.join("/", "users",
                data.userRow.getExternalId(),
                "contactFolders",
                data.folderRow.getExternalId(),
                "contacts",
                wrapper.getItem().getExternalId()));

        final var persistStart = DatetimeUtils.nowMillis();
        // The blob is stored before the row, and the size returned is added to the session's
        // processed size.
        final var size = getSessionFactory().getDaoFactory().getFileDao()
                .save(wrapper.getBlob(), pointRow, wrapper.getItem(), BlobPrefix.OFFICE365_CONTACT);
        // Drops the blob reference once it is stored, so the wrapper no longer holds the content
        // during the row save and the photo request.
        wrapper.setBlob(null);

        getSessionFactory().log("store blob", wrapper.getItem());

        getSessionFactory().getDaoFactory().getContactDao().save(wrapper.getItem());
        getSessionFactory().measure(MeasureType.MG_CONTACT_PERSIST)
                .calcInteractionTime(persistStart);
        statistics.recordPersist(DatetimeUtils.nowMillis() - persistStart);

        getSessionFactory().getDetailedContacts().getProcessedCount().incrementAndGet();
        getSessionFactory().getDetailedContacts().getSavedCount().incrementAndGet();
        getSessionFactory().getProcessedSize().addAndGet(size);
        getSessionFactory().log("try to get photo for", wrapper.getItem());
        // Only contacts saved here get a photo request. The loaders fetch it and the savers store
        // it under OFFICE365_CONTACT_PHOTO, using the same throttle key as the listing.
        ProcessUtil.register(Office365Util.createCriteriaV1(String.join("/", wrapper.getBasePath(), "photo", "$value"))
                        .setMailboxKey(keyFor(data.userRow))
                , wrapper.getItem(), contentQueue);
        statistics.recordContentQueue(contentQueue.size());
    }

    /**
     * A single removal worker drains removalItemQueue, with PERSIST_BATCH_CHUNK as its batch size
     * argument, under the same lock as the persist worker.
     */
    private List<Future<?>> createContactRemoveFutures(final AtomicBoolean finished) {
        var futures = new ArrayList<Future<?>>();
        for (int i = 0; i < REMOVAL_WORKER_COUNT; i++) {
            var future = SessionUtil.async(new BulkProcess<RemovalData>(getSessionFactory(), removalItemQueue, finished, PERSIST_BATCH_CHUNK) {

                @Override
                protected void process(final List<RemovalData> items) {
                    persistRemoveLock.lock();
                    try {
                        final var existingByKey = bulkLookupExistingContacts(items.stream()
                                .map(removalData -> Pair.<FolderRow, String>of(removalData.folderRow,
                                        removalData.contact.getId()))
                                .toList());
                        for (final var item : items) {
                            final var sequenceKey = bulkKey(item.folderRow.getId(), item.contact.getId());
                            // A removal older than a save already applied to the same contact is
                            // ignored. A newer removal records its sequence, so a stale save that
                            // arrives later is dropped by persistEnrichedContact.
                            if (!shouldApply(sequenceKey, item.sequence)) {
                                continue;
                            }

                            final var contactRow = existingByKey.get(sequenceKey);
                            // A removal for a contact with no stored row has nothing to mark and
                            // is skipped. Otherwise processDeletedContact updates the row before
                            // it is saved.
                            if (Objects.nonNull(contactRow)) {
                                OutlookUtil.processDeletedContact(getSessionFactory(), pointRow, contactRow);
                                getSessionFactory().getDaoFactory().getContactDao().save(contactRow);
                            }
                        }
                    } finally {
                        persistRemoveLock.unlock();
                    }
                }
            }, "MGContactRemoval_" + i);
            futures.add(future);
        }
        return futures;
    }

    /**
     * Compares and records the sequence for the key in one compute call, so two workers cannot
     * both act on the same old value. A missing entry or an equal sequence proceeds. Example: the
     * map holds 7 for f1|c9; sequence 9 proceeds and stores 9, then sequence 8 returns false and 9
     * stays.
     */
    private boolean shouldApply(final String key, final long sequence) {
        // Carries the decision out of the compute lambda, which can only return the value to
        // store.
        final AtomicBoolean proceed = new AtomicBoolean(true);
        lastAppliedSequenceByKey.compute(key, (k, previous) -> {
            if (Objects.nonNull(previous) && previous > sequence) {
                proceed.set(false);
                return previous;
            }
            return sequence;
        });
        return proceed.get();
    }

    /**
     * Four photo loaders take requests from contentQueue and put fetched streams on
     * contentSaveQueue.
     */
    private List<Future<?>> createContentLoaderFutures(final AtomicBoolean finished) {
        var futures = new ArrayList<Future<?>>();

        for (int i = 0; i < 4; i++) {
            var future = SessionUtil.async(new ContentLoader<ContactRow, OutlookSessionFactory<?, ?>>(getSessionFactory(), contentQueue, contentSaveQueue, finished) {

                @Override
                protected boolean handleNotFound(final ProcessData<InputStream, ContactRow> holder) {
                    // A missing photo is stored as an empty blob under OFFICE365_CONTACT_PHOTO, so
                    // the contact still gets a photo blob for this point. The returned true goes
                    // back to ContentLoader.
                    final var contactRow = holder.getResult().getInherited();
                    getSessionFactory().getDaoFactory().getFileDao().save("".getBytes(), pointRow, contactRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                    statistics.incrementPhotoNotFound();
                    return true;
                }

                @Override
                protected void complete(final ProcessData<InputStream, ContactRow> holder) {
                    // Counts a found photo as a discovered attachment before the ContentLoader
                    // completion runs.
                    statistics.incrementPhotoFound();
                    getSessionFactory().getDetailedContactAttachments().getDiscoveredCount().incrementAndGet();
                    super.complete(holder);
                }
            }, ContentLoader.class.getSimpleName() + "Photo_" + i);
            futures.add(future);
        }
        return futures;
    }

    /**
     * Four savers take fetched photo streams from contentSaveQueue and store them.
     */
    private List<Future<?>> createOidFutures(final AtomicBoolean finished) {
        var futures = new ArrayList<Future<?>>();

        for (int i = 0; i < 4; i++) {
            var future = SessionUtil.async(new OidSaver<InputStream, ContactRow>(getSessionFactory(), contentSaveQueue, finished) {

                @Override
                protected void save(final ProcessResult<InputStream, ContactRow> result) {
                    final var contactRow = result.getInherited();
                    getSessionFactory().log("save content", contactRow);
                    statistics.recordContentSaveQueue(contentSaveQueue.size());
                    // try-with-resources closes the photo stream whether or not the save succeeds.
                    // An IOException from reading or closing it is rethrown as a CommonException.
                    try (final var is = result.getResult()) {
                        final var start = DatetimeUtils.nowMillis();
                        final var size = getSessionFactory().getDaoFactory().getFileDao()
                                .save(is, pointRow, contactRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                        getSessionFactory().log(String.format("save content [%s]",
                                ConverterUtils.formatTime(DatetimeUtils.nowMillis() - start)), contactRow);

                        // Attachment processed and saved counts cover only photos stored here.
                        // Missing photos stored as empty blobs show up only as photoNotFoundCount.
                        statistics.addPhotoBytes(size);
                        getSessionFactory().getDetailedContactAttachments().getProcessedCount().incrementAndGet();
                        getSessionFactory().getDetailedContactAttachments().getSavedCount().incrementAndGet();
                    } catch (final IOException ex) {
                        throw CommonException.build(ex);
                    }
                }
            }, OidSaver.class.getSimpleName() + "ContactPht_" + i);
            futures.add(future);
        }
        return futures;
    }

    /**
     * Loaders are flagged and awaited before the savers are flagged, because loaders keep feeding
     * contentSaveQueue until they end. The saver shutdown sits in a finally block, so it still
     * happens when waiting for the loaders throws.
     */
    private void waitComplete(final AtomicBoolean contentFinished, final List<Future<?>> contentFutures, final AtomicBoolean oidFinished, final List<Future<?>> oidFutures) {
        contentFinished.set(true);
        try {
            getSessionFactory().info("Waiting finished photo content loader...");
            ThreadUtils.waitCompleteFutures(contentFutures);
        } finally {
            oidFinished.set(true);
            getSessionFactory().info("Waiting finished photo content saver...");
            ThreadUtils.waitCompleteFutures(oidFutures);
        }
    }

    /**
     * Acts only for stream repositories when isNotFullSynthetic is true. For every contact folder
     * marked deleted, it has that folder's previously stored contacts written as deleted.
     */
    private void deletedItemsByDeletedFolders() {
        if (!ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())
                || !getSessionFactory().isNotFullSynthetic()) {
            return;
        }

        // Folders are read in pages of 500, and the offset is moved on before the page is
        // processed: offsets 0, 500, 1000 and so on. The loop ends at the first empty page.
        final var daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(500);
        List<FolderRow> folderRows;
        do {
            folderRows = getSessionFactory().getDaoFactory().getFolderDao().getRecursiveFull(pointRow, daoCriteriaBuilder.build());
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
            for (final var folderRow : folderRows) {
                // Previous backups are prepared with a filter on this folder's id, then
                // writeRemainingContactsAsDeleted writes them as deleted.
                if (Objects.equals(folderRow.getType(), FolderType.CONTACT) && Objects.equals(folderRow.getStatus(), Status.DELETE)) {
                    getSessionFactory().info("Delete all contacts for deleted folder \"{}\" ({})", folderRow.getDisplayName(), folderRow.getExternalId());
                    final ContactRow contactFilter = new ContactRow();
                    contactFilter.setFolderId(folderRow.getId());
                    RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, contactFilter,
                            getSessionFactory().getDaoFactory().getContactDao(), null);
                    OutlookUtil.writeRemainingContactsAsDeleted(getSessionFactory(), pointRow);
                }
            }
        } while (!folderRows.isEmpty());
    }

    /**
     * Prepares previous backups for every contact folder at once, then lists each live contact
     * folder page by page.
     */
    private void backupItems() {
        final ContactRow contactFilter = new ContactRow();
        // Column 7 receives the ids of all contact folders; bulkLookupExistingContacts and
        // processSyntheticFull fill the same column with a single folder id.
        contactFilter.setColumnValue(7, OutlookUtil.getFolderIds(getSessionFactory(), pointRow, FolderType.CONTACT));
        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, contactFilter,
                getSessionFactory().getDaoFactory().getContactDao(), null);

        final var daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(500);

        List<FolderRow> folderRows;
        do {
            folderRows = getSessionFactory().getDaoFactory().getFolderDao().getRecursiveFull(pointRow, daoCriteriaBuilder.build());
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
            for (final var folderRow : folderRows) {
                // Deleted folders were handled by deletedItemsByDeletedFolders, and folders of any
                // other type are skipped.
                if (Objects.equals(folderRow.getStatus(), Status.DELETE) || !Objects.equals(folderRow.getType(), FolderType.CONTACT)) {
                    continue;
                }
                // A FULL point always lists folders from the start. Other point types use a stored
                // delta link when there is one.
                final var fullScan = Objects.equals(pointRow.getType(), BackupType.FULL);
                processFolder(folderRow, fullScan);
            }
        } while (!folderRows.isEmpty());
    }

    /**
     * Lists one folder's changes through the delta endpoint and queues each allowed contact for
     * download or removal. It then stores the new delta link and runs at most one of two follow-up
     * checks on the listed ids.
     */
    private void processFolder(final FolderRow folderRow, final boolean forceFullScan) {
        getSessionFactory().info("Process folder \"{}\" => \"{}\":\"{}\"", folderRow.getDisplayName(), folderRow.getId(), folderRow.getExternalId());

        final var userRow = (UserRow) getSessionFactory().peekCachedValue(UserRow.class);

        // The left value is true when the folder is listed from the start rather than from a
        // stored delta link.
        final var deltaCriteriaData = getDeltaLink(userRow, folderRow, forceFullScan);
        final GateCriteria deltaCriteria = deltaCriteriaData.getRight();
        final boolean fullScan = deltaCriteriaData.getLeft();

        final var syntheticFullLogicEnabled = needToRunSyntheticFullLogic(fullScan);
        final var proprietaryCheckDeltaEnabled = needToRunProprietaryCheckDeltaChangesLogic(syntheticFullLogicEnabled,
                fullScan,
                folderRow);

        // Called for items the gate skips while listing; it reports them as warnings.
        final Consumer<SkipItem> callbackCorruptedContact = getConsumerForCorruptedContact(folderRow, Office365Util.getPathValue(deltaCriteria));
        final List<String> processedExternalIds = new ArrayList<>();
        final var iteratorGate = getSessionFactory().getGateFactory().getContactGate().bind(deltaCriteria);
        final var listStart = DatetimeUtils.nowMillis();
        var itemsEnumerated = 0;

        final var mailboxKey = keyFor(userRow);
        // Each page fetch runs under the user's mailbox throttle, which is released in finally
        // whether the fetch succeeds or throws.
        while (iteratorGate.hasNext()) {
            GraphMailboxThrottle.acquire(getSessionFactory(), mailboxKey);
            List<Contact> contacts = null;
            boolean restartFullScan = false;
            try {
                contacts = iteratorGate.next(callbackCorruptedContact);
            } catch (final CommonException ex) {
                // A gone delta token during a delta listing restarts the folder as a full scan.
                // The recursive call forces a full scan, and RESOURCE_GONE during a full scan is
                // rethrown, so recursion goes at most one level deep. Returning right after it
                // skips this call's measure, delta link and follow-up checks, and drops the
                // external ids collected by the abandoned pass.
                if (Objects.equals(ex.getCode(), ExceptionCode.RESOURCE_GONE) && !fullScan) {
                    getSessionFactory().error(String.format(
                            "Start a full scan for \"%s\" folder. Delta token is gone...", folderRow.getDisplayName()
                    ), ex);

                    restartFullScan = true;
                } else {
                    throw ex;
                }
            } finally {
                GraphMailboxThrottle.release(mailboxKey);
            }
            if (restartFullScan) {
                processFolder(folderRow, true);
                return;
            }
            // contacts is always set here, because every other path out of the try block either
            // rethrew or returned above.
            statistics.recordDeltaPage(contacts.size());
            getSessionFactory().getDetailedContacts().getDiscoveredCount().addAndGet(contacts.size());

            for (final Contact contact : contacts) {
                getSessionFactory().isAborted();
                itemsEnumerated++;
                // Contacts rejected by allowBackupContact count as enumerated but are neither
                // queued nor recorded in processedExternalIds.
                if (!OutlookUtil.allowBackupContact(contact)) {
                    continue;
                }
                Map<String, Object> removed = contact.getRemoved();
                if (Objects.isNull(removed)) {
                    removed = Collections.emptyMap();
                }

                // External ids are collected only when one of the two follow-up checks will use
                // them.
                if (proprietaryCheckDeltaEnabled || syntheticFullLogicEnabled) {
                    processedExternalIds.add(contact.getId());
                }
                // The sequence is taken before the branch, so downloads and removals of one
                // contact are numbered in listing order.
                final var sequence = downloadSequence.incrementAndGet();
                // An entry removed with reason "deleted" becomes a removal record. A listing from
                // the start throws unimplemented if it contains one.
                if (Objects.equals("deleted", removed.getOrDefault("reason", ""))) {
                    if (fullScan) {
                        throw CommonException.unimplemented();
                    }
                    QueueUtils.offer(new RemovalData(folderRow, contact, sequence), removalItemQueue);
                    statistics.recordRemovalQueue(removalItemQueue.size());
                    continue;
                }

                // Every other allowed contact goes to the download workers; they decide whether it
                // is unchanged.
                QueueUtils.offer(new DownloadData(userRow, folderRow, contact, sequence), downloadItemQueue);
                statistics.recordDownloadQueue(downloadItemQueue.size());
            }
        }
        getSessionFactory().measure(MeasureType.MG_CONTACT_LIST_DELTA)
                .calcInteractionTime(listStart, itemsEnumerated);

        // Stores the delta link reached at the end of listing, for the next incremental run.
        persistDeltaLink(folderRow, iteratorGate.getDeltaLink());

        // After a listing from the start during an incremental backup, temp savepoint rows
        // matching the listed external ids are looked up and deleted by internal id. The folder is
        // then recorded so that backupData's final predicate applies processDeletedContact to its
        // rows.
        if (proprietaryCheckDeltaEnabled) {
            final var existedContacts = getSessionFactory().getDaoFactory().getContactDao()
                    .getTempLastSavepoint(processedExternalIds);

            final var internalIdsExistedItems = existedContacts.stream()
                    .map(Row::getId)
                    .toList();

            getSessionFactory().getDaoFactory().getContactDao().deleteTempLastSavepoint(internalIdsExistedItems);

            folderIdsWithProprietaryCheckDelta.add(folderRow.getId());
        } else if (syntheticFullLogicEnabled) {
            processSyntheticFull(folderRow, processedExternalIds);
        }
    }

    /**
     * True only for a delta listing in a stream repository whose backup type passes
     * BackupUtil.notSyntheticType. Example: an incremental point with a stored link in a synthetic
     * stream setup gives true; the same point after a gone token is listed from the start and
     * gives false.
     */
    private boolean needToRunSyntheticFullLogic(final boolean forceFullScan) {
        if (forceFullScan) {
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
     * synthetic is always false when fullScan is true, so this returns true exactly for an
     * INCREMENTAL point whose folder is listed from the start, because it had no stored link or
     * its token was gone. The two follow-up checks never both run for one folder.
     */
    private boolean needToRunProprietaryCheckDeltaChangesLogic(final boolean syntheticFullLogicEnabled,
                                                               final boolean fullScan,
                                                               final FolderRow folderRow) {

        if (syntheticFullLogicEnabled) {
            return false;
        }

        if (Objects.equals(pointRow.getType(), BackupType.INCREMENTAL) && fullScan) {
            return true;
        }

        return false;
    }

    /**
     * Carries forward stored contacts of this folder that the delta did not mention. It reads rows
     * filtered by folder id in column 7, the DELETE condition in column 15 and this point's parent
     * ids in column 8, in pages of 1000. Example: the delta listed c1 and c2 and parent points
     * stored c1, c2 and c3, so only c3 is reported not changed and counted.
     */
    private void processSyntheticFull(final FolderRow folderRow, List<String> processedExternalIds) {
        final var processedEIDsSet = new HashSet<>(processedExternalIds);

        final ContactRow contactFilter = new ContactRow();
        contactFilter.setColumnValue(7, folderRow.getId());
        contactFilter.setColumnValue(15, Condition.create(Status.DELETE));
        contactFilter.setColumnValue(8, getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));

        final var daoBuilder = DaoCriteria.newBuilder()
                .setOutColumns(RowUtils.buildColumns(ContactRow.class, 0, 8, 1))
                .setOffset(0)
                .setLimit(1000);

        List<ContactRow> contactRows;
        do {
            contactRows = getSessionFactory().getDaoFactory().getContactDao().getRecursive(contactFilter, daoBuilder);
            daoBuilder.setOffset(daoBuilder.getOffset().longValue() + daoBuilder.getLimit().longValue());
            for (final var contactRow : contactRows) {
                // Rows already belonging to this point, and rows whose external id the delta
                // listed, are handled by the normal pipeline and skipped here.
                if (Objects.equals(contactRow.getPointId(), pointRow.getId())
                        || processedEIDsSet.contains(contactRow.getExternalId())) {
                    continue;
                }

                getSessionFactory().getPipeProvider().fileNotChanged(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT);
                getSessionFactory().getDetailedContacts().getProcessedCount().incrementAndGet();

                getSessionFactory().getPipeProvider().fileNotChanged(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                getSessionFactory().getDetailedContactAttachments().getProcessedCount().incrementAndGet();
            }
        } while (!contactRows.isEmpty());
    }

    /**
     * One throttle key per user external id, shared by the listing, the extended-property requests
     * and the photo requests.
     */
    private GraphMailboxThrottle.Key keyFor(final UserRow userRow) {
        return GraphMailboxThrottle.keyFor(getSessionFactory(), userRow.getExternalId());
    }

    /**
     * Returns whether the listing starts from the beginning, together with the criteria to list
     * with. Example: an INCREMENTAL point with a stored link for the folder gives false and that
     * link. A FULL point, a forced scan or an empty stored link gives true and the beta endpoint
     * users/{user}/contactFolders/{folder}/contacts/delta.
     */
    private Pair<Boolean, GateCriteria> getDeltaLink(final UserRow userRow, final FolderRow folderRow,
                                                     final boolean forceFullScan) {
        if (!forceFullScan && Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
            var deltaLink = OutlookUtil.getDeltaLink(getSessionFactory(), pointRow, folderRow.getId());
            if (StringUtils.notEmpty(deltaLink)) {
                return Pair.of(false, GateCriteria.create(deltaLink)
                        .setMailboxKey(keyFor(userRow)));
            }
        }
        final GateCriteria criteria = Office365Util.createCriteriaBeta(
                String.join("/", "users",
                        userRow.getExternalId(),
                        "contactFolders",
                        folderRow.getExternalId(),
                        "contacts",
                        "delta"))
                .setMailboxKey(keyFor(userRow));
        return Pair.of(true, criteria);
    }

    /**
     * Stores nothing for an empty link. Otherwise it saves a DELTA_LINK point attribute with the
     * folder id and the link joined by "|", for example f1|link, which OutlookUtil.getDeltaLink
     * reads back per folder on the next run.
     */
    private void persistDeltaLink(final FolderRow folderRow, final String deltaLink) {
        if (StringUtils.isEmpty(deltaLink)) {
            return;
        }

        getSessionFactory().getDaoFactory().getPointAttributeDao().save(RepositoryUtil.createStringPointAttribute(getSessionFactory(),
                pointRow, AttributeCode.DELTA_LINK, String.join("|", folderRow.getId(), deltaLink)));
    }

    // One lookup per folder instead of one per item.
    private Map<String, ContactRow> bulkLookupExistingContacts(final List<Pair<FolderRow, String>> folderAndExternalIds) {
        // Groups external ids by folder id, so a batch spread over two folders costs two queries.
        final Map<String, List<String>> externalIdsByFolder = new HashMap<>();
        for (final var item : folderAndExternalIds) {
            externalIdsByFolder.computeIfAbsent(item.getLeft().getId(), k -> new ArrayList<>())
                    .add(item.getRight());
        }
        final Map<String, ContactRow> result = new HashMap<>();
        for (final var entry : externalIdsByFolder.entrySet()) {
            final ContactRow contactFilter = new ContactRow();
            // Column 7 takes the folder id and column 1 that folder's external ids. Each query
            // reads one page of up to 100 rows, the same number as the batch chunk constants.
            contactFilter.setColumnValue(7, entry.getKey());
            contactFilter.setColumnValue(1, entry.getValue());
            contactFilter.setColumnValue(15, Condition.create(Status.DELETE));

            final List<ContactRow> rows = getSessionFactory().getDaoFactory().getContactDao().getRecursive(contactFilter,
                    DaoCriteria.newBuilder()
                            .setOffset(0)
                            .setLimit(100));
            for (final var row : rows) {
                // Keys are built from the row's own folder and external id, so they match the
                // bulkKey(folderRow.getId(), contact.getId()) that callers look up. A later row
                // with the same key replaces an earlier one.
                result.put(bulkKey(row.getFolderId(), row.getExternalId()), row);
            }
        }
        return result;
    }

    // Key of a contact within its folder.
    private static String bulkKey(final String folderId, final String externalId) {
        // Example: folder f1 and contact c9 give f1|c9, the key shared by the lookups and by
        // lastAppliedSequenceByKey.
        return String.join("|", folderId, externalId);
    }

    // True when the stored row already matches the listed contact's id, timestamps, change key and folder.
    private boolean isProvablyUnchanged(final ContactRow existingRow, final Contact contact, final FolderRow folderRow) {
        if (Objects.isNull(existingRow)) {
            return false;
        }
        final var externalId = contact.getId();
        if (StringUtils.isEmpty(externalId)) {
            return false;
        }
        final var created = DatetimeUtils.getDateTimeZone(contact.getCreatedDateTime());
        final var modified = DatetimeUtils.getDateTimeZone(contact.getLastModifiedDateTime());
        // A missing change key is compared as empty text, and both timestamps go through
        // getDateTimeZone before being compared with the stored values.
        final var changeKey = CommonUtils.valueOrEmpty(contact.getChangeKey());
        return externalId.equals(existingRow.getExternalId())
                && created.equals(existingRow.getCreated())
                && modified.equals(existingRow.getModified())
                && changeKey.equals(existingRow.getChangeKey())
                && folderRow.getId().equals(existingRow.getFolderId());
    }

    // Extended properties are fetched separately unless already present or the folder is a contact group.
    private static boolean needsExtendedProperties(final Contact contact, final FolderRow folderRow) {
        return CollectionUtils.isEmpty(contact.getSingleValueExtendedProperties())
                && !Objects.equals(folderRow.getType(), FolderType.CONTACT_GROUP);
    }

    /**
     * Builds the callback for skipped items. It warns with error272, or error327 with a different
     * reason when the status is 404 NOT_FOUND. Where possible it re-requests the skipped page so
     * that each contact in it gets its own warning.
     */
    private Consumer<SkipItem> getConsumerForCorruptedContact(final FolderRow folderRow, final String basePath) {
        return skipItem -> {
            final var url = skipItem.getUrl();
            var errorId = NotificationService.ID.error272;
            final var path = OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow);

            var skipReason = String.format("Skip without retrieving contact details: \"%s\"", StringUtils.getDetails(path, url));
            if (Objects.equals(skipItem.getStatusCode(), HttpStatus.NOT_FOUND)) {
                errorId = NotificationService.ID.error327;
                skipReason = String.format("Skip contact in folder: \"%s\" because 404 NOT_FOUND", path);
            }

            getSessionFactory().warn(skipReason);

            // A skipped URL without both $top and $skip cannot be requested again, so it gets a
            // single warning carrying the URL.
            final var topValue = Office365Util.getUrlParamValue(url, "$top");
            final var skipValue = Office365Util.getUrlParamValue(url, "$skip");

            if (Objects.isNull(topValue) || Objects.isNull(skipValue)) {
                getSessionFactory().addWarning(errorId, new ExtendedInfo()
                        .setLocation(path)
                        .setInternalId(url)
                        .setDateTime(DateTime.now())
                        .setSourceObject("")
                        .setSystemErrorCode(errorId.name())
                        .setErrorDescription(skipReason));
                return;
            }

            // Requests the same window from the folder's base path with only id and displayName.
            // For example, $top=10 and $skip=20 ask for up to 10 contacts after the first 20.
            // Integer.parseInt throws NumberFormatException if $top is not numeric.
            final var detectCriteria = Office365Util.createCriteriaV1(basePath, Integer.parseInt(topValue))
                    .setParam("$skip", Integer.valueOf(skipValue))
                    .setParam("$select", "id,displayName");

            final var bind = getSessionFactory().getGateFactory().getContactGate().bind(detectCriteria);
            // Only the first result of the re-request is read. When it yields nothing, a single
            // warning for the URL is added instead.
            if (bind.hasNext()) {
                final var contacts = bind.next();
                for (final Contact contact : contacts) {
                    getSessionFactory().addWarning(errorId, new ExtendedInfo()
                            .setLocation(String.join("/", path, contact.getDisplayName()))
                            .setInternalId(detectCriteria.getUri())
                            .setDateTime(DateTime.now())
                            .setSourceObject(contact.getDisplayName())
                            .setSystemErrorCode(errorId.name()));
                    final var contactInfo = StringUtils.getDetails(contact.getDisplayName(), contact.getId());
                    getSessionFactory().warn("Skip contact: \"{}\"", String.join("/", path, contactInfo));
                }
            } else {
                getSessionFactory().addWarning(errorId, new ExtendedInfo()
                        .setLocation(path)
                        .setInternalId(url)
                        .setDateTime(DateTime.now())
                        .setSourceObject("")
                        .setSystemErrorCode(errorId.name()));
                getSessionFactory().warn("Skip without retrieving contact: \"{}\"", StringUtils.getDetails(path, url));
            }
        };
    }

    // Download and removal records carry a sequence so the persist and removal steps can drop out-of-order versions of the same contact.
    private record DownloadData(UserRow userRow, FolderRow folderRow, Contact contact, long sequence) {
    }

    /**
     * Needs no user, since no request is made for a removal.
     */
    private record RemovalData(FolderRow folderRow, Contact contact, long sequence) {
    }

    /**
     * Holds the DownloadData whose contact already carries any fetched extended properties.
     */
    private record EnrichedData(DownloadData data) {
    }

    /**
     * Run counters updated by the listing thread and by the workers, read once for the metrics
     * line; each is atomic because several threads update it.
     */
    private static final class ContactBackupStatistics {
        private final AtomicLong deltaPageCount = new AtomicLong(0);
        private final AtomicLong discoveredContactCount = new AtomicLong(0);
        /**
         * High-water marks keep the largest queue size seen right after an offer, or on the saver
         * side when an item is taken. updateAndGet with max keeps them correct under concurrent
         * updates.
         */
        private final AtomicInteger downloadQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicInteger removalQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicInteger enrichedQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicInteger contentQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicInteger contentSaveQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicLong photoFoundCount = new AtomicLong(0);
        private final AtomicLong photoNotFoundCount = new AtomicLong(0);
        private final AtomicLong photoBytes = new AtomicLong(0);
        private final AtomicLong enrichmentCount = new AtomicLong(0);
        /**
         * enrichmentMillis adds one elapsed time per batch, while enrichmentCount adds the number
         * of contacts in that batch.
         */
        private final AtomicLong enrichmentMillis = new AtomicLong(0);
        private final AtomicLong conversionCount = new AtomicLong(0);
        private final AtomicLong conversionMillis = new AtomicLong(0);
        private final AtomicLong persistCount = new AtomicLong(0);
        private final AtomicLong persistMillis = new AtomicLong(0);

        void recordDeltaPage(final int itemsInPage) {
            deltaPageCount.incrementAndGet();
            discoveredContactCount.addAndGet(itemsInPage);
        }

        void recordDownloadQueue(final int size) {
            downloadQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
        }

        void recordRemovalQueue(final int size) {
            removalQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
        }

        void recordEnrichedQueue(final int size) {
            enrichedQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
        }

        void recordContentQueue(final int size) {
            contentQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
        }

        void recordContentSaveQueue(final int size) {
            contentSaveQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
        }

        void incrementPhotoFound() {
            photoFoundCount.incrementAndGet();
        }

        void incrementPhotoNotFound() {
            photoNotFoundCount.incrementAndGet();
        }

        void addPhotoBytes(final long bytes) {
            photoBytes.addAndGet(bytes);
        }

        void recordEnrichment(final int itemCount, final long latencyMillis) {
            enrichmentCount.addAndGet(itemCount);
            enrichmentMillis.addAndGet(latencyMillis);
        }

        void recordConversion(final long latencyMillis) {
            conversionCount.incrementAndGet();
            conversionMillis.addAndGet(latencyMillis);
        }

        void recordPersist(final long latencyMillis) {
            persistCount.incrementAndGet();
            persistMillis.addAndGet(latencyMillis);
        }

        /**
         * Produces a single log line. For example, 2500 ms with 500 contacts saved gives
         * contactsPerSec=200.00, and a processed size of 10 MiB gives repositoryMiBPerSec=4.00.
         */
        String generateStatisticInfo(final Object pointId, final long elapsedMillis, final long savedContacts,
                                     final long processedSize, final long heapUsedDelta, final long gcTimeDeltaMillis) {
            // elapsedMillis is at least 1, so neither rate divides by zero.
            final var elapsedSeconds = elapsedMillis / 1000.0;
            return String.format("MG-CONTACT-BACKUP-METRICS: "
                            + "pointId=\"%s\" "
                            + "elapsedMs=%d "
                            + "contactsSaved=%d "
                            + "contactsPerSec=%.2f "
                            + "repository=%s "
                            + "repositoryMiBPerSec=%.2f "
                            + "deltaPages=%d "
                            + "discoveredContacts=%d "
                            + "enrichmentCount=%d "
                            + "enrichmentMs=%d "
                            + "conversionCount=%d "
                            + "conversionMs=%d "
                            + "persistCount=%d "
                            + "persistMs=%d "
                            + "photoFoundCount=%d "
                            + "photoNotFoundCount=%d "
                            + "photoBytes=%s "
                            + "downloadQueueHighWaterMark=%d "
                            + "removalQueueHighWaterMark=%d "
                            + "enrichedQueueHighWaterMark=%d "
                            + "contentQueueHighWaterMark=%d "
                            + "contentSaveQueueHighWaterMark=%d "
                            + "heapUsedDelta=%s "
                            + "gcTimeDeltaMs=%d",
                    pointId,
                    elapsedMillis,
                    savedContacts,
                    savedContacts / elapsedSeconds,
                    ConverterUtils.formatSize(processedSize),
                    (processedSize / 1024.0 / 1024.0) / elapsedSeconds,
                    deltaPageCount.get(),
                    discoveredContactCount.get(),
                    enrichmentCount.get(),
                    enrichmentMillis.get(),
                    conversionCount.get(),
                    conversionMillis.get(),
                    persistCount.get(),
                    persistMillis.get(),
                    photoFoundCount.get(),
                    photoNotFoundCount.get(),
                    ConverterUtils.formatSize(photoBytes.get()),
                    downloadQueueHighWaterMark.get(),
                    removalQueueHighWaterMark.get(),
                    enrichedQueueHighWaterMark.get(),
                    contentQueueHighWaterMark.get(),
                    contentSaveQueueHighWaterMark.get(),
                    ConverterUtils.formatSize(heapUsedDelta),
                    gcTimeDeltaMillis);
        }

    }
}
