/*
 * Backs up the Outlook contacts of one backup point and streams each contact's photo into storage.
 * A single-threaded traversal pages through stored folder rows, fetches each contact folder's
 * contacts from the mail service, saves each contact's blob and row, and queues a photo request
 * per saved contact. Three background stages then form a pipeline over bounded queues: a batch
 * loader fetches photo metadata, a content loader downloads the photo bytes, and a saver writes
 * them to the file store. Shutdown raises each stage's finish flag only after the stage before it
 * has completed, so queued work drains in order. Incremental points skip contacts found unchanged
 * in the previous savepoint.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.VoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.ProcessData;
import com.company.core.process.ProcessResult;
import com.company.core.util.AbstractWrapper;
import com.company.core.util.ProcessUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.BatchResponse;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.gate.model.item.Photo;
import com.company.office365.outlook.handler.backup.worker.ContentLoader;
import com.company.office365.outlook.handler.backup.worker.DataLoader;
import com.company.office365.outlook.handler.backup.worker.OidSaver;
import com.company.office365.outlook.util.ContactWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.controller.data.ExtendedInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class ContactBackupHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {
    /**
     * Column indexes passed to OutlookUtil.showDifference when logging how a changed contact
     * differs from its earlier row.
     */
    public static final int[] CONTACT_CHECKSUM_INDEXES = new int[]{
            1,
            5,
            6,
            2,
            7,  // Folder id
    };
    /**
     * Page size for reading folder rows; the traversal's offset grows by this amount on each pass.
     */
    protected final int folderLimit = 500;
    /**
     * Page size sent to the contact gate through the Prefer header built in backupItems.
     */
    protected final int contactLimit = 500;
    /**
     * Photo metadata requests, one per saved contact; filled by backupItems and drained by the
     * photo DataLoader.
     */
    protected BlockingQueue<ProcessData<Photo, ContactRow>> loaderQueue = new LinkedBlockingQueue<>(200);
    /**
     * Photo content requests; filled by the photo loader's complete step and drained by the
     * ContentLoader.
     */
    protected BlockingQueue<ProcessData<InputStream, ContactRow>> contentQueue = new LinkedBlockingQueue<>(200);
    /**
     * Downloaded photo streams waiting to be written; drained by the OidSaver, which owns and
     * closes each stream.
     */
    protected BlockingQueue<ProcessResult<InputStream, ContactRow>> contentSaveQueue = new LinkedBlockingQueue<>(100);
    protected PointRow pointRow;
    protected FolderType folderType;

    /**
     * The folder type narrows the folder ids used to prepare previous backups, while the folder
     * loop always picks contact folders.
     */
    public ContactBackupHandler(PointRow pointRow, FolderType folderType) {
        this.pointRow = pointRow;
        this.folderType = folderType;
    }

    /**
     * Starts all three photo stages before the traversal, so photos are fetched while later
     * contact pages are still being read. The worker futures are created outside the try block, so
     * the finally step always has them to wait on.
     */
    @Override
    protected void voidHandle() {
        getSessionFactory().getDetailedContacts().started();
        getSessionFactory().getDetailedContactAttachments().started();

        AtomicBoolean finished = new AtomicBoolean(false);
        List<Future<?>> futures = createPhotoFutures(finished);

        AtomicBoolean photoFinished = new AtomicBoolean(false);
        List<Future<?>> contentFutures = createContentLoaderFutures(photoFinished);

        AtomicBoolean contactOidFinished = new AtomicBoolean(false);
        List<Future<?>> contactOidFutures = createOidFutures(contactOidFinished);

        // Passing null walks every contact folder of the point instead of a single one.
        try {
            TransactionalProvider.wrap(() -> backupItems(null), getSessionFactory());
        } catch (Throwable e) {
            // On failure the queues are emptied so the workers do not go on to fetch or save items
            // that were queued before the error; the finally step then still waits for them.
            loaderQueue.clear();
            contentQueue.clear();
            contentSaveQueue.clear();
            throw CommonException.build(e);
        } finally {
            waitComplete(finished, futures, photoFinished, contentFutures, contactOidFinished, contactOidFutures);
        }
    }

    /**
     * Shuts the pipeline down stage by stage: the finish flag of each stage is raised only after
     * the futures of the stage feeding it have completed. A consumer that stopped early could
     * leave requests its producer was still adding. The nested finally blocks keep the later
     * stages draining and the counters finishing even if an earlier wait throws.
     */
    protected void waitComplete(AtomicBoolean finished, List<Future<?>> futures, AtomicBoolean photoFinished,
                                List<Future<?>> contentFutures, AtomicBoolean contactOidFinished,
                                List<Future<?>> contactOidFutures) {
        // No new photo requests come from backupItems past this point, so the photo loader may
        // stop once loaderQueue is empty.
        finished.set(true);
        try {
            getSessionFactory().info("Waiting finished photo loader...");
            ThreadUtils.waitCompleteFutures(futures);
        } finally {
            photoFinished.set(true);
            try {
                getSessionFactory().info("Waiting finished photo content loader...");
                ThreadUtils.waitCompleteFutures(contentFutures);
                // The contact counters finish here, after photo content loading, and the
                // attachment counters after the saver.
                getSessionFactory().getDetailedContacts().finished();
            } finally {
                contactOidFinished.set(true);
                getSessionFactory().info("Waiting finished photo content saver...");
                ThreadUtils.waitCompleteFutures(contactOidFutures);
                getSessionFactory().getDetailedContactAttachments().finished();
            }
        }
    }

    /**
     * The loop bound of one creates exactly one photo loader; the index only names the thread.
     */
    protected List<Future<?>> createPhotoFutures(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < 1; ++i) {
            Future<?> future = SessionUtil.async(
                    new DataLoader<Photo, ContactRow, OutlookSessionFactory<?, ?>>(
                            Office365Util.createCriteriaV1Batch(), getSessionFactory(), loaderQueue, finished) {
                // A 404 means the contact has no photo. An empty blob is stored under the photo
                // prefix and true is returned so the response is not treated as an error. Any
                // other status counts one discovered attachment and returns false.
                @Override
                protected boolean ignoreResponse(HttpStatus response, ProcessData<Photo, ContactRow> processData) {
                    if (Objects.equals(response, HttpStatus.NOT_FOUND)) {
                        // Contact has no photo: store an empty blob
                        ContactRow contactRow = processData.getResult().getInherited();
                        getSessionFactory().getDaoFactory().getFileDao().save(
                                "".getBytes(), pointRow, contactRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                        return true;
                    }
                    getSessionFactory().getDetailedContactAttachments().getDiscoveredCount().incrementAndGet();
                    return false;
                }

                // An anonymous subclass keeps the generic Photo type at runtime so batch responses
                // can be deserialized as BatchResponse<Photo>.
                @Override
                protected ParameterizedTypeReference<BatchResponse<Photo>> getBatchResponseType() {
                    return new ParameterizedTypeReference<BatchResponse<Photo>>() {
                    };
                }

                // Turns a finished metadata request into a content request by dropping everything
                // up to and including the first slash and appending "$value". For example,
                // "a/b/photo" becomes "b/photo/$value". If there is no slash, indexOf gives -1 and
                // the whole path is kept.
                @Override
                protected void complete(ProcessData<Photo, ContactRow> processData) {
                    String path = processData.getCriteria().getPath();
                    ProcessUtil.register(Office365Util.createCriteriaV1(String.join("/", path.substring(path.indexOf("/") + 1), "$value")),
                            processData.getResult().getInherited(),
                            contentQueue);
                }
            }, DataLoader.class.getSimpleName() + "Photo_" + i);
            futures.add(future);
        }
        return futures;
    }

    /**
     * One content loader reads requests from contentQueue and puts the downloaded streams on
     * contentSaveQueue; it stops after its flag is set.
     */
    protected List<Future<?>> createContentLoaderFutures(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < 1; ++i) {
            Future<?> future = SessionUtil.async(
                    new ContentLoader<>(getSessionFactory(), contentQueue, contentSaveQueue, finished),
                    ContentLoader.class.getSimpleName() + "Photo_" + i);
            futures.add(future);
        }
        return futures;
    }

    /**
     * One saver drains contentSaveQueue and writes every photo stream under the contact's photo
     * prefix.
     */
    protected List<Future<?>> createOidFutures(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < 1; ++i) {
            Future<?> referenceFuture = SessionUtil.async(
                    new OidSaver<InputStream, ContactRow>(getSessionFactory(), contentSaveQueue, finished) {
                        @Override
                        protected void save(ProcessResult<InputStream, ContactRow> result) {
                            ContactRow contactRow = result.getInherited();
                            getSessionFactory().log("save content", contactRow);
                            // Try-with-resources closes the downloaded stream even when the save
                            // throws; an IOException, including one from close, is rethrown
                            // wrapped as CommonException.
                            try (InputStream is = result.getResult()) {
                                long start = DatetimeUtils.nowMillis();
                                getSessionFactory().getDaoFactory().getFileDao().save(is, pointRow, contactRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                                getSessionFactory().log(String.format("save content [%s]",
                                        ConverterUtils.formatTime(DatetimeUtils.nowMillis() - start)), contactRow);
                                // Only stored photos raise the attachment processed and saved
                                // counters; empty 404 photos stored by the loader do not.
                                getSessionFactory().getDetailedContactAttachments().getProcessedCount().incrementAndGet();
                                getSessionFactory().getDetailedContactAttachments().getSavedCount().incrementAndGet();
                            } catch (IOException ex) {
                                throw CommonException.build(ex);
                            }
                        }
                    }, OidSaver.class.getSimpleName() + "ContactPht_" + i);
            futures.add(referenceFuture);
        }
        return futures;
    }

    /**
     * Walks the folder rows page by page. For each live contact folder, and only the requested
     * folder when one is given, it pages through the folder's contacts on the service. For each
     * page it filters and wraps the contacts, drops unchanged ones on incremental points, stores
     * blobs and rows, updates counters and queues photo requests. After the last page, any
     * remaining previous contacts are written as deleted.
     */
    protected void backupItems(FolderRow folderRowForProcess) {
        ContactRow contactFilter = new ContactRow();
        // Column 7: folder id
        contactFilter.setColumnValue(7, OutlookUtil.getFolderIds(getSessionFactory(), pointRow, folderType));
        // Prepares the previous backup data for the chosen folder ids; the incremental checks
        // below read from it through getTempLastSavepoint.
        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, contactFilter, getSessionFactory().getDaoFactory().getContactDao(), null);
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(folderLimit);
        List<FolderRow> folderRows;
        // With a limit of 500 the offsets run 0, 500, 1000 and so on. The loop ends only when a
        // page comes back empty, so the last query always returns nothing.
        do {
            folderRows = getSessionFactory().getDaoFactory().getFolderDao().getRecursiveFull(pointRow, daoCriteriaBuilder);
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());

            for (FolderRow folderRow : folderRows) {
                // Deleted folder rows and folders of any other type are skipped.
                if (Objects.equals(folderRow.getStatus(), Status.DELETE)
                        || !Objects.equals(folderRow.getType(), FolderType.CONTACT)) {
                    continue;
                }
                if (Objects.nonNull(folderRowForProcess)
                        && !Objects.equals(folderRow.getId(), folderRowForProcess.getId())) {
                    continue;
                }
                getSessionFactory().info("Process folder \"{}\" => \"{}\"", folderRow.getDisplayName(), folderRow.getExternalId());
                // The cached user row supplies the mailbox id for every request path built below.
                UserRow userRow = getSessionFactory().peekCachedValue(UserRow.class);
                Folder folder = getSessionFactory().getGateFactory().getFolderGate()
                        .get(Office365Util.createCriteriaV1(String.join("/", "users", userRow.getExternalId(),
                                "contactFolders", folderRow.getExternalId())));
                // A folder stored earlier but missing on the service gets a warning and is
                // skipped, so its contacts are neither fetched nor saved here.
                if (Objects.isNull(folder)) {
                    getSessionFactory().warn("Folder \"{}\" no longer exists", folderRow.getDisplayName());
                    continue;
                }
                GateCriteria criteria = Office365Util.createCriteriaBeta(String.join("/", "users",
                                userRow.getExternalId(),
                                "contactFolders",
                                folderRow.getExternalId(),
                                "contacts"))
                        .setHeader("Prefer", OutlookUtil.getPreferHeaders(contactLimit));
                // Called by the iterator for each contact page it has to skip, so the contacts on
                // that page are reported instead of failing the backup.
                Consumer<SkipItem> callbackCorruptedContact =
                        getConsumerForCorruptedContact(folderRow, Office365Util.getPathValue(criteria));
                IteratorGate<Contact> iteratorGate = getSessionFactory().getGateFactory().getContactGate().bind(criteria);
                while (iteratorGate.hasNext()) {
                    List<Contact> contacts = iteratorGate.next(callbackCorruptedContact);
                    // Filtering contacts
                    contacts = contacts.stream()
                            .filter(OutlookUtil::allowBackupContact)
                            .collect(Collectors.toList());
                    // A page whose contacts are all filtered out still leads to the next page, not
                    // out of the folder.
                    if (contacts.isEmpty()) {
                        continue;
                    }

                    List<ContactWrapper> contactWrappers = convertContacts(folderRow, contacts);
                    // Only incremental points compare against the previous savepoint; full points
                    // save every wrapped contact.
                    if (pointRow.getType() == BackupType.INCREMENTAL) {
                        // Check for unchanged contacts from the previous backup
                        List<ContactRow> existsContacts = getSessionFactory().getDaoFactory().getContactDao().getTempLastSavepoint(contactWrappers.stream()
                                .map(AbstractWrapper::getItem)
                                .map(ContactRow::getExternalId)
                                .collect(Collectors.toList()));
                        getSessionFactory().info("Found \"{}\" contacts!", existsContacts.size());
                        // Previous rows that were deleted or belong to another folder are not used
                        // for matching, so a contact moved between folders is saved again.
                        existsContacts.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE)
                                || !Objects.equals(n.getFolderId(), folderRow.getId()));
                        getSessionFactory().info("Filtered result \"{}\" contacts!", existsContacts.size());
                        // Contacts that match a previous row on column 9 count as unchanged. A
                        // stream repository records both the contact blob and its photo blob as
                        // not changed and counts the contact as processed. A SaaS repository just
                        // drops them. Any other repository type fails the backup.
                        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                            Iterator<ContactWrapper> iterator = contactWrappers.iterator();
                            while (iterator.hasNext()) {
                                ContactWrapper wrapper = iterator.next();
                                if (RowUtils.contains(existsContacts, wrapper.getItem(), new int[]{9})) {
                                    getSessionFactory().getPipeProvider().fileNotChanged(wrapper.getItem(),
                                            pointRow, BlobPrefix.OFFICE365_CONTACT);
                                    getSessionFactory().getDetailedContacts().getProcessedCount().incrementAndGet();
                                    getSessionFactory().getPipeProvider().fileNotChanged(wrapper.getItem(),
                                            pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                                    iterator.remove();
                                }
                            }
                        } else if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
                            contactWrappers.removeIf(n -> RowUtils.contains(existsContacts, n.getItem(), new int[]{9}));
                        } else {
                            throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
                        }
                        getSessionFactory().info("Different checksum \"{}\" contacts!", contactWrappers.size());
                        OutlookUtil.showDifference(getSessionFactory(),
                                getSessionFactory().getDaoFactory().getContactDao(),
                                existsContacts,
                                contactWrappers,
                                CONTACT_CHECKSUM_INDEXES, 1);
                        // Contacts that are left but still match a previous row on column 1 are
                        // marked MODIFY, so they are stored as changes rather than new items.
                        contactWrappers.forEach(n -> {
                            if (RowUtils.contains(existsContacts, n.getItem(), new int[]{1})) {
                                n.getItem().setStatus(Status.MODIFY);
                            }
                        });
                        // Matched previous rows are removed from the temporary savepoint before
                        // the remaining contacts are written as deleted at the end.
                        getSessionFactory().getDaoFactory().getContactDao().deleteTempLastSavepoint(existsContacts.stream()
                                .map(ContactRow::getId)
                                .collect(Collectors.toList()));
                    }

                    // Each blob is written before the rows are saved, so every row carries its
                    // stored size. The blob reference is cleared afterwards so the page holds no
                    // content once it is stored.
                    for (ContactWrapper contactWrapper : contactWrappers) {
                        contactWrapper.setSize(getSessionFactory().getDaoFactory().getFileDao()
                                .save(contactWrapper.getBlob(),
                                        pointRow, contactWrapper.getItem(), BlobPrefix.OFFICE365_CONTACT));
                        contactWrapper.setBlob(null);
                        getSessionFactory().log("store blob", contactWrapper.getItem());
                    }

                    getSessionFactory().info("Received: \"{}\" save \"{}\" contacts!", contacts.size(), contactWrappers.size());
                    getSessionFactory().getDaoFactory().getContactDao().save(contactWrappers.stream()
                            .map(AbstractWrapper::getItem)
                            .collect(Collectors.toList()));

                    // Processed counts every contact received on the page after filtering, while
                    // saved counts only those actually stored.
                    getSessionFactory().getDetailedContacts().getProcessedCount().addAndGet(contacts.size());
                    getSessionFactory().getDetailedContacts().getSavedCount().addAndGet(contactWrappers.size());

                    // One photo request per saved contact goes onto loaderQueue; unchanged
                    // contacts get no new photo request.
                    for (ContactWrapper contactWrapper : contactWrappers) {
                        ContactRow contactRow = contactWrapper.getItem();
                        getSessionFactory().log("try to get photo for", contactRow);

                        String path = String.join("/", "users",
                                userRow.getExternalId(), "contactFolders", folderRow.getExternalId(),
                                "contacts", contactRow.getExternalId(), "photo");
                        ProcessUtil.register(Office365Util.createCriteriaV1(path), contactRow, loaderQueue);
                    }
                    // The sum uses the sizes set when the blobs were stored, so it covers only
                    // this page's saved contacts.
                    long processedSize = contactWrappers.stream().mapToLong(AbstractWrapper::getSize).sum();
                    getSessionFactory().info("Processed contacts size: \"{}\", count: \"{}\", total: \"{}\"",
                            ConverterUtils.formatSize(processedSize),
                            contactWrappers.size(),
                            getSessionFactory().getDetailedContacts().getSavedCount().get());
                    getSessionFactory().getProcessedSize().addAndGet(processedSize);
                }
            }
        } while (!folderRows.isEmpty());
        // When a single folder was processed on an incremental point, rows of other folders are
        // removed from the temporary contacts table first, so only that folder's leftovers reach
        // the next step.
        if (Objects.nonNull(folderRowForProcess) && Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
            getSessionFactory().getDaoFactory().getSystemDao()
                    .update("DELETE FROM \"_OutlookContacts\" WHERE \"FolderId\" != :FolderId;",
                            new MapSqlParameterSource().addValue("FolderId",
                                    folderRowForProcess.getId()));
        }
        OutlookUtil.writeRemainingContactsAsDeleted(getSessionFactory(), pointRow);
    }

    /**
     * Builds the callback for skipped contact pages. It defaults to error272 and switches to
     * error327 on a 404. When the skipped url carries $top and $skip, the same page is fetched
     * again with only id and displayName, and each contact on it is reported separately; otherwise
     * one warning is raised for the whole folder.
     */
    protected Consumer<SkipItem> getConsumerForCorruptedContact(FolderRow folderRow, final String basePath) {
        return (SkipItem skipItem) -> {
            String url = skipItem.getUrl();
            NotificationService.ID errorId = NotificationService.ID.error272;
            String path = OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow);
            String skipReason = String.format("Skip without retrieving contact details: \"%s\"", StringUtils.getDetails(path, url));
            if (Objects.equals(skipItem.getStatusCode(), HttpStatus.NOT_FOUND)) {
                errorId = NotificationService.ID.error327;
                skipReason = String.format("Skip contact in folder: \"%s\" because 404 NOT_FOUND", path);
                getSessionFactory().warn(skipReason);
            }
            getSessionFactory().warn("Skip contact in folder: \"{}\"", path);

            String topValue = Office365Util.getUrlParamValue(url, "$top");
            String skipValue = Office365Util.getUrlParamValue(url, "$skip");

            // Without both paging values the skipped range cannot be fetched again, so a single
            // folder-level warning is raised.
            if (Objects.isNull(topValue) || Objects.isNull(skipValue)) {
                getSessionFactory().addWarning(errorId, new ExtendedInfo()
                        .setLocation(path)
                        .setInternalId(url)
                        .setDateTime(DateTime.now())
                        .setSourceObject("")
                        .setSystemErrorCode(errorId.name())
                        .setErrorDescription(skipReason));
                getSessionFactory().warn(skipReason);
                return;
            }
            // Repeats the skipped window with a minimal field set. For example, $top=500 and
            // $skip=1000 asks for 500 contacts starting at position 1000.
            GateCriteria detectCriteria = Office365Util.createCriteriaV1(basePath, Integer.parseInt(topValue))
                    .setParam("$skip", Integer.valueOf(skipValue))
                    .setParam("$select", "id,displayName");
            IteratorGate<Contact> bind = getSessionFactory().getGateFactory().getContactGate().bind(detectCriteria);
            // Only the first page of the retry is read, so at most one window of contacts is
            // reported.
            if (bind.hasNext()) {
                List<Contact> contacts = bind.next();
                for (Contact contact : contacts) {
                    getSessionFactory().addWarning(errorId,
                            new ExtendedInfo()
                                    .setLocation(String.join("/", path, contact.getDisplayName()))
                                    .setInternalId(detectCriteria.getUri())
                                    .setDateTime(DateTime.now())
                                    .setSourceObject(contact.getDisplayName())
                                    .setSystemErrorCode(errorId.name()));
                    String contactInfo = StringUtils.wrapRoundBrackets(detectCriteria.getUri());
                    if (Objects.nonNull(contact)) {
                        contactInfo = StringUtils.getDetails(contact.getDisplayName(), contact.getId());
                    }
                    getSessionFactory().warn("Skip contact: \"{}\"", String.join("/", path, contactInfo));
                }
            } else {
                // If the retry returns nothing, the warning names the folder and the original url
                // instead of any contact.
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

    /**
     * Wraps each contact with this point and the folder row id, keeping the page order; the
     * wrapper provides the row and blob used by backupItems.
     */
    private List<ContactWrapper> convertContacts(FolderRow folderRow, List<Contact> contacts) {
        List<ContactWrapper> wrappers = new ArrayList<>();
        for (Contact contact : contacts) {
            getSessionFactory().isAborted();
            ContactWrapper wrapper = ContactWrapper.wrap(getSessionFactory(), pointRow, folderRow.getId(), contact);
            wrappers.add(wrapper);
        }
        return wrappers;
    }

}
