/*
 * Backs up the contacts of a point's contact folders through the Graph delta endpoint, with a
 * fallback to the inherited per-folder backup. voidHandle starts the photo, content, oid and
 * metadata-saver workers, then backupItems pages through the stored folders and calls processItems
 * for each live contact folder. processItems reads delta pages of contact ids, fetches each
 * contact's details asynchronously through getHolders, and compares checksums against rows found
 * by getExistContactRow. New or changed contacts go to the saver, which stores blobs and rows and
 * queues photo requests on loaderQueue. After a folder's pages it marks unseen contacts deleted
 * when scanning fully, stores the next delta link and, in stream mode, reports unchanged earlier
 * rows.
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
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.Folder;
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

public class ContactDeltaBackupHandler extends ContactBackupHandler {

    /**
     * backupItems passes the comparison against this build as the fullScan flag, so a point whose
     * version compares below it ignores any stored delta link and runs the deletion sweep for
     * every folder.
     */
    private static final String MINIMAL_BUILD_VERSION = "10.7.0.68616";

    /**
     * Hand-off queue between processItems and the saver thread, bounded to 100 entries; voidHandle
     * clears it when backupItems fails, so pending contacts are dropped.
     */
    private final BlockingQueue<ContactWrapper> contactsSaverQueue = new LinkedBlockingQueue<>(100);
    /**
     * Assigned in voidHandle before backupItems runs; processItems offers every new or changed
     * contact to it, so it cannot be used before voidHandle creates it.
     */
    private BulkProcess<ContactWrapper> contactSaver;

    /**
     * Fixes the folder type to CONTACT for the inherited handling.
     */
    public ContactDeltaBackupHandler(PointRow pointRow) {
        super(pointRow, FolderType.CONTACT);
    }

    /**
     * Runs the whole contact backup. The counters are started and all background workers are
     * launched before any folder is read, and each worker group gets its own finished flag.
     */
    @Override
    protected void voidHandle() {
        ((OutlookSessionFactory) getSessionFactory()).info("Using the delta API to process contacts!");
        ((OutlookSessionFactory) getSessionFactory()).getDetailedContacts().started();
        ((OutlookSessionFactory) getSessionFactory()).getDetailedContactAttachments().started();

        AtomicBoolean finished = new AtomicBoolean(false);
        // The photo workers are tied to finished and the content loaders to photoFinished; both
        // flags are handed to waitComplete below together with their futures.
        List<Future<?>> photoFutures = createPhotoFutures(finished);

        AtomicBoolean photoFinished = new AtomicBoolean(false);
        List<Future<?>> contentFutures = createContentLoaderFutures(photoFinished);

        AtomicBoolean oidFinished = new AtomicBoolean(false);
        List<Future<?>> oidFutures = createOidFutures(oidFinished);

        AtomicBoolean contactFinished = new AtomicBoolean(false);
        // The saver is kept in the field before backupItems starts because processItems offers to
        // it directly; its thread runs under the name SaveContactMetaData.
        this.contactSaver = createContactSaver(contactFinished);
        Future<?> contactSaverFuture = SessionUtil.async(contactSaver, "SaveContactMetaData");

        try {
            backupItems();
        } catch (Throwable th) {
            // On failure, items still waiting in every queue are discarded before the error is
            // rethrown as a CommonException, so the workers have nothing left to process when the
            // finally block waits for them.
            loaderQueue.clear();
            contentQueue.clear();
            contentSaveQueue.clear();
            contactsSaverQueue.clear();
            throw CommonException.build(th);
        } finally {
            // The saver flag is set and its future awaited before the other stages, because the
            // saver's last batches still register photo requests on loaderQueue; the inner finally
            // makes waitComplete run even if that wait throws.
            contactFinished.set(true);
            try {
                ((OutlookSessionFactory) getSessionFactory()).info("Waiting finished contacts saver...");
                ThreadUtils.waitCompleteFuture(contactSaverFuture);
            } finally {
                waitComplete(finished, photoFutures, photoFinished, contentFutures, oidFinished, oidFutures);
            }
        }
    }

    /**
     * Pages through every folder of the point 500 rows at a time and runs processItems for each
     * contact folder that still exists; the loop stops at the first empty page.
     */
    private void backupItems() {
        String version = pointRow.getVersion();
        // The point's recorded version decides once, for all folders of this run, whether they are
        // scanned in full.
        Version sinceVersion = Version.parse(version);

        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(500)
        ;

        List<FolderRow> folderRows;
        do {
            folderRows = ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory()).getFolderDao().getRecursiveFull(pointRow, daoCriteriaBuilder);
            // The offset is advanced by the full limit right after each read, giving 0, 500, 1000
            // and so on.
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());

            for (FolderRow folderRow : folderRows) {

                if (Objects.equals(folderRow.getStatus(), Status.DELETE)) {
                    continue;
                }

                if (!Objects.equals(folderRow.getType(), FolderType.CONTACT)) {
                    continue;
                }

                ((OutlookSessionFactory) getSessionFactory()).info(
                        "Process folder \"{}\" => \"{}\":\"{}\"",
                        folderRow.getDisplayName(),
                        folderRow.getId(),
                        folderRow.getExternalId()
                );

                // The user row comes from the session cache; its external id is part of every
                // request path built below.
                UserRow userRow = (UserRow) ((OutlookSessionFactory) getSessionFactory()).peekCachedValue(UserRow.class);

                // A v1.0 request for users/{user}/contactFolders/{folder} checks that the folder
                // still exists remotely before any delta call. A null result skips the folder with
                // a warning and leaves its stored contacts and delta link untouched.
                Folder folderInfoDto = ((OutlookGateFactory) ((OutlookSessionFactory) getSessionFactory()).getGateFactory()).<Folder>getFolderGate().get(
                        Office365Util.createCriteriaV1(
                                String.join("/", "users", userRow.getExternalId(), "contactFolders", folderRow.getExternalId())
                        ));
                if (Objects.isNull(folderInfoDto)) {
                    ((OutlookSessionFactory) getSessionFactory()).warn("Folder \"{}\" no longer exists", folderRow.getDisplayName());
                    continue;
                }

                processItems(folderRow, userRow, sinceVersion.compare(MINIMAL_BUILD_VERSION) < 0);
            }
        } while (!folderRows.isEmpty());
    }

    /**
     * Reads one folder through the delta API. Pages of ids come from iteratorGate, getHolders
     * turns each id into a detail request, and finished requests are compared and queued for
     * saving in whatever order they complete. processedExternalIds collects every id seen so the
     * later sweep can tell which stored contacts disappeared. modifiedContactIds collects stored
     * row ids replaced in this run so stream mode does not report them as unchanged.
     */
    private void processItems(FolderRow folderRow, UserRow userRow, boolean fullScan) {
        // The Prefer headers for a page size of 500 are attached whether the criteria come from a
        // stored delta link or a fresh delta request.
        GateCriteria deltaCriteria = getDeltaLink(userRow, folderRow, fullScan)
                .setHeader("Prefer", OutlookUtil.getPreferHeaders(500))
        ;

        // The callback receives items the gate skips while reading a page; it is built from the
        // folder and the request path.
        final Consumer<SkipItem> callbackCorruptedContact = getConsumerForCorruptedContact(folderRow, Office365Util.getPathValue(deltaCriteria));

        Set<String> processedExternalIds = new HashSet<>();
        Set<String> modifiedContactIds = new HashSet<>();

        IteratorGate<Contact> iteratorGate = ((OutlookGateFactory) ((OutlookSessionFactory) getSessionFactory()).getGateFactory())
                .<Contact>getContactGate()
                .bind(
                        deltaCriteria
                );

        while (iteratorGate.hasNext()) {
            final List<Contact> contacts;
            try {
                contacts = iteratorGate.next(callbackCorruptedContact);
            } catch (CommonException ex) {
                // NOT_SUPPORTED switches this folder to the inherited backupItems(folderRow)
                // inside a transaction, and the CBT-stuck flag is cached only for that call; the
                // finally removes the flag even if the fallback fails. Returning right away skips
                // the deletion sweep and leaves the stored delta link unchanged for this folder.
                if (Objects.equals(ex.getCode(), ExceptionCode.NOT_SUPPORTED)) {
                    try {
                        ((OutlookSessionFactory) getSessionFactory()).putCachedValue(SessionUtil.getCbtStuckKey(), Boolean.TRUE);
                        ((OutlookSessionFactory) getSessionFactory()).warn("Switching to \"Proprietary Method\" for folder \"{}\"", folderRow.getDisplayName());
                        TransactionalProvider.wrap(() -> {
                            backupItems(folderRow);
                        }, getSessionFactory());
                    } finally {
                        ((OutlookSessionFactory) getSessionFactory()).pullCachedValue(SessionUtil.getCbtStuckKey());
                    }
                    return;
                } else if (Objects.equals(ex.getCode(), ExceptionCode.RESOURCE_GONE)) {
                    ((OutlookSessionFactory) getSessionFactory()).error(String.format("Start a full scan for \"%s\" folder. Delta token is gone...", folderRow.getDisplayName()), ex);
                    // An expired delta token restarts the folder as a full scan from the delta
                    // endpoint. The new call starts with empty id sets, and the return keeps this
                    // call from also running the sweep and storing a link.
                    processItems(folderRow, userRow, true);
                    return;
                }
                // Any other gate error ends the whole backup through voidHandle's failure path.
                throw ex;
            }

            // Only contacts that need details get a holder; deleted entries and disallowed
            // contacts are handled or dropped inside getHolders, so holders can be shorter than
            // the page.
            List<ProcessHolder<Pair<GateCriteria, SessionFactory>, Contact>> holders = getHolders(folderRow, userRow, contacts);

            // Polls until every detail request of the page is done, taking whichever holder
            // finishes first and sleeping one second when none is ready; the abort check runs on
            // each pass.
            while (!holders.isEmpty()) {
                ((OutlookSessionFactory) getSessionFactory()).isAborted();

                ProcessHolder<Pair<GateCriteria, SessionFactory>, Contact> holder =
                        holders
                                .stream()
                                .filter(ProcessHolder::isFinished)
                                .findFirst()
                                .orElse(null)
                ;
                if (Objects.isNull(holder)) {
                    ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
                    continue;
                }

                // The holder is removed before its result is examined, so each result is handled
                // once, even when it is skipped below.
                holders.remove(holder);

                Contact contactForSaving = holder.getResult();

                // A null result means the details call failed; the contact is reported with a
                // warning and skipped rather than failing the folder, but its id still counts as
                // processed so that the full-scan sweep does not mark it deleted.
                if (Objects.isNull(contactForSaving)) {
                    String path = OutlookUtil.getFullFolderPath((OutlookSessionFactory) getSessionFactory(), folderRow);
                    String url = holder.getHolder().getLeft().getUri();

                    final String skipReason = String.format("Skip without retrieving contact details: \"%s\"", StringUtils.getDetails(path, url));

                    ((OutlookSessionFactory) getSessionFactory()).addWarning(
                            NotificationService.ID.error276,
                            new ExtendedInfo()
                                    .setLocation(path)
                                    .setInternalId(url)
                                    .setDateTime(DateTime.now())
                                    .setSourceObject("")
                                    .setSystemErrorCode(NotificationService.ID.error276.name())
                                    .setErrorDescription(skipReason)
                    );

                    ((OutlookSessionFactory) getSessionFactory()).warn(skipReason);
                    // The id is recovered by matching against the request URI because the failed
                    // holder carries no contact; a URI containing /contacts/AAA marks AAA as
                    // processed.
                    contacts.stream()
                            .map(Contact::getId)
                            .filter(id -> url.contains("/contacts/" + id))
                            .forEach(processedExternalIds::add);

                    continue;
                }

                // The wrapper builds this point's row for the folder; its external id and checksum
                // drive the comparison below.
                ContactWrapper contactWrapper = ContactWrapper.wrap((OutlookSessionFactory) getSessionFactory(), pointRow, folderRow.getId(), contactForSaving);

                // Recorded before the checksum check, so unchanged contacts also count as present
                // for the sweep.
                processedExternalIds.add(contactWrapper.getItem().getExternalId());

                ContactRow existContactRow = getExistContactRow((OutlookSessionFactory) getSessionFactory(), folderRow.getId(), contactWrapper.getItem().getExternalId());
                // A stored row with the same checksum means nothing changed: the contact is
                // counted as processed but not saved again for this point. A different checksum
                // logs the differing columns, marks the new row MODIFY and remembers the old row's
                // id. With no stored row, the contact is saved as the wrapper built it.
                if (Objects.nonNull(existContactRow)) {
                    if (Objects.equals(existContactRow.getChecksum(), contactWrapper.getItem().getChecksum())) {
                        ((OutlookSessionFactory) getSessionFactory()).getDetailedContacts().getProcessedCount().incrementAndGet();
                        continue;
                    }
                    OutlookUtil.showDifference(
                            getSessionFactory(),
                            ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory()).getContactDao(),
                            Collections.singletonList(existContactRow),
                            Collections.singletonList(contactWrapper),
                            CONTACT_CHECKSUM_INDEXES,
                            1
                    );
                    contactWrapper.getItem().setStatus(Status.MODIFY);
                    modifiedContactIds.add(existContactRow.getId());
                }

                // The saver appends /photo to this path to request the contact's photo, so the
                // path is set before the offer.
                contactWrapper.setBasePath(
                        String.join(
                                "/",
                                "users",
                                userRow.getExternalId(),
                                "contactFolders",
                                folderRow.getExternalId(),
                                "contacts",
                                contactWrapper.getItem().getExternalId()
                        )
                );

                contactSaver.offer(contactWrapper);
            }
        }

        // The deletion sweep runs on a full scan, or when no delta link was stored for the folder
        // before this call, because a fresh delta request lists every live contact. Stored rows of
        // this folder and the point's parent points, matched by a status condition built from
        // DELETE, that were not seen in this call are saved again as DELETE rows of this point
        // with new ids.
        if (fullScan || StringUtils.isEmpty(OutlookUtil.getDeltaLink(getSessionFactory(), pointRow, folderRow.getId()))) {
            DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                    .setOffset(0)
                    .setLimit(100)
            ;

            ContactRow contactFilter;

            // column 7: folder id, 15: status, 8: points
            contactFilter = new ContactRow();
            contactFilter.setColumnValue(7, folderRow.getId());
            contactFilter.setColumnValue(15, Condition.create(Status.DELETE));
            contactFilter.setColumnValue(8, ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory()).getPointDao().getAllParentIds(pointRow.getId()));

            List<ContactRow> contactRows;
            do {
                contactRows = ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory()).getContactDao().getRecursive(contactFilter, daoCriteriaBuilder);

                int saved = ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory()).getContactDao().saveTotal(
                        contactRows.stream()
                                .filter(n -> !processedExternalIds.contains(n.getExternalId()))
                                .peek(n -> {
                                    n.setPointId(pointRow.getId());
                                    n.setStatus(Status.DELETE);
                                    n.generateId(getSessionFactory());
                                })
                                .collect(Collectors.toList())
                );
                // The offset moves by the limit minus the rows just saved, so rows that no longer
                // match the filter once their DELETE copy exists do not cause later rows to be
                // skipped. With a limit of 100 and 30 rows marked, the next page starts 70 rows
                // further on; the loop ends at the first empty page.
                daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue() - saved);
            } while (!contactRows.isEmpty());
        }

        // The link is read after all pages have been consumed and is stored as folderId|link under
        // DELTA_LINK, where getDeltaLink finds it on the next run.
        String deltaLink = iteratorGate.getDeltaLink();

        ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory()).getPointAttributeDao().save(
                RepositoryUtil.createStringPointAttribute(
                        getSessionFactory(),
                        pointRow,
                        AttributeCode.DELTA_LINK,
                        String.join("|", folderRow.getId(), deltaLink)
                )
        );

        // In stream mode, stored contacts of earlier points that were not rewritten in this run
        // are reported as unchanged for both the contact and photo blob prefixes, reading columns
        // 0, 8 and 1 in pages of 1000; each row adds to the discovered count.
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            ContactRow contactFilter;
            contactFilter = new ContactRow();
            contactFilter.setColumnValue(7, folderRow.getId());
            contactFilter.setColumnValue(15, Condition.create(Status.DELETE));
            contactFilter.setColumnValue(8, ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory()).getPointDao().getAllParentIds(pointRow.getId()));

            DaoCriteria.Builder daoBuilder = DaoCriteria.newBuilder()
                    .setOutColumns(RowUtils.buildColumns(ContactRow.class, 0, 8, 1))
                    .setOffset(0)
                    .setLimit(1000)
            ;

            List<ContactRow> contactRows;
            do {
                contactRows = ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory()).getContactDao().getRecursive(contactFilter, daoBuilder);
                daoBuilder.setOffset(daoBuilder.getOffset().longValue() + daoBuilder.getLimit().longValue());

                for (ContactRow contactRow : contactRows) {
                    // Rows already belonging to this point were written during this run and are
                    // skipped, as are the stored rows of contacts modified in this run.
                    if (Objects.equals(contactRow.getPointId(), pointRow.getId())
                            || modifiedContactIds.contains(contactRow.getId())) {
                        continue;
                    }
                    ((OutlookSessionFactory) getSessionFactory()).getPipeProvider().fileNotChanged(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT);
                    ((OutlookSessionFactory) getSessionFactory()).getDetailedContacts().getDiscoveredCount().incrementAndGet();

                    ((OutlookSessionFactory) getSessionFactory()).getPipeProvider().fileNotChanged(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                }
            } while (!contactRows.isEmpty());
        }
    }

    /**
     * Turns one delta page into detail requests. Contacts rejected by allowBackupContact are
     * dropped. On an incremental point, an entry whose removed reason is deleted becomes a DELETE
     * copy of its stored row, or nothing if no row exists, and gets no request. Every other
     * contact gets a beta request for its details, with the extra fields expanded and a fresh
     * request id.
     */
    private List<ProcessHolder<Pair<GateCriteria, SessionFactory>, Contact>> getHolders(FolderRow folderRow, UserRow userRow, List<Contact> contacts) {
        List<ProcessHolder<Pair<GateCriteria, SessionFactory>, Contact>> holders = new ArrayList<>(contacts.size());

        for (Contact contact : contacts) {
            ((OutlookSessionFactory) getSessionFactory()).isAborted();

            if (!OutlookUtil.allowBackupContact(contact)) {
                continue;
            }

            // A missing removed map is treated as empty, so getOrDefault yields an empty reason
            // and the contact is fetched.
            Map<String, Object> removed = contact.getRemoved();

            if (Objects.isNull(removed)) {
                removed = Collections.emptyMap();
            }

            // On a point that is not incremental, removed entries get no special handling and
            // still receive a detail request.
            if (pointRow.getType() == BackupType.INCREMENTAL && Objects.equals("deleted", removed.getOrDefault("reason", ""))) {
                // save contact with status = DELETE
                ContactRow contactRow = getExistContactRow((OutlookSessionFactory) getSessionFactory(), folderRow.getId(), contact.getId());
                if (Objects.nonNull(contactRow)) {
                    // A new id and this point's id make the saved row a new DELETE version rather
                    // than an update of the stored one.
                    contactRow.generateId(getSessionFactory());
                    contactRow.setPointId(pointRow.getId());
                    contactRow.setStatus(Status.DELETE);
                    ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory()).getContactDao().save(contactRow);
                }
                continue;
            }

            GateCriteria criteria = Office365Util.createCriteriaBeta(
                    String.join("/", "users", userRow.getExternalId(), "contactFolders", folderRow.getExternalId(), "contacts", contact.getId())
            )
                    .setParam("$expand", OutlookUtil.expandAdditionalContactInfo())
                    .setRequestId(StringUtils.uuid())
            ;
            holders.add(
                    ((OutlookGateFactory) ((OutlookSessionFactory) getSessionFactory()).getGateFactory())
                            .getContactGate().getHolder(criteria)
            );
        }
        return holders;
    }

    /**
     * Finds the stored row of a contact by external id and folder. A single-column select returns
     * the id of a matching row, and the full row is then loaded by that id; an empty id gives
     * null.
     */
    private ContactRow getExistContactRow(OutlookSessionFactory<?, ?> sessionFactory, String folderId, String externalId) {
        ContactRow contactFilter = new ContactRow();
        contactFilter.setExternalId(externalId);
        contactFilter.setFolderId(folderId);

        String contactId = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getSystemDao().singleQuery(
                RowUtils.createSelect(
                        contactFilter,
                        DaoCriteria.newBuilder()
                                .setMaxColumns(RowUtils.buildColumns(ContactRow.class, 0))
                                .setOrderColumns(RowUtils.buildColumns(ContactRow.class))
                                .build()
                ),
                RowUtils.mapSqlParameters(contactFilter),
                String.class
        );
        if (StringUtils.isEmpty(contactId)) {
            return null;
        }
        return ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory()).getContactDao().get(contactId);
    }

    /**
     * Builds the batch worker fed by contactsSaverQueue and stopped by finished. For each batch it
     * first stores every contact's blob and keeps the returned size, then saves all rows in one
     * call and adds the batch size to the processed and saved counts. It then registers a /photo
     * request for each contact on loaderQueue and adds the summed size to the session total.
     */
    private BulkProcess<ContactWrapper> createContactSaver(AtomicBoolean finished) {
        return new BulkProcess<ContactWrapper>(getSessionFactory(), contactsSaverQueue, finished, 100) {
            @Override
            protected void process(List<ContactWrapper> holders) {
                for (final ContactWrapper contactWrapper : holders) {
                    contactWrapper.setSize(((OutlookDaoFactory) ((OutlookSessionFactory) ContactDeltaBackupHandler.this.getSessionFactory()).getDaoFactory())
                            .getFileDao()
                            .save(
                                    contactWrapper.getBlob(),
                                    pointRow,
                                    contactWrapper.getItem(),
                                    BlobPrefix.OFFICE365_CONTACT
                            )
                    );
                    // Cleared after storing, so the batch no longer holds contact content while
                    // rows and photos are handled.
                    contactWrapper.setBlob(null);

                    ((OutlookSessionFactory) ContactDeltaBackupHandler.this.getSessionFactory()).log("store blob", contactWrapper.getItem());
                }
                ((OutlookDaoFactory) ((OutlookSessionFactory) ContactDeltaBackupHandler.this.getSessionFactory()).getDaoFactory()).getContactDao().save(
                        holders.stream()
                                .map(AbstractWrapper::getItem)
                                .collect(Collectors.toList())
                );
                ((OutlookSessionFactory) ContactDeltaBackupHandler.this.getSessionFactory()).getDetailedContacts().getProcessedCount().addAndGet(holders.size());
                ((OutlookSessionFactory) ContactDeltaBackupHandler.this.getSessionFactory()).getDetailedContacts().getSavedCount().addAndGet(holders.size());

                // Photo requests are registered only after the rows are saved and are built from
                // the base path set in processItems.
                for (ContactWrapper contactWrapper : holders) {
                    ContactRow contactRow = contactWrapper.getItem();

                    ((OutlookSessionFactory) ContactDeltaBackupHandler.this.getSessionFactory()).log("try to get photo for", contactRow);

                    String path = String.join("/", contactWrapper.getBasePath(), "photo");
                    ProcessUtil.register(Office365Util.createCriteriaV1(path), contactRow, loaderQueue);
                }

                // The sizes come from the blob saves above; blobs of 2 KB and 3 KB give 5 KB for
                // the batch.
                long processedSize = holders.stream().mapToLong(AbstractWrapper::getSize).sum();

                ((OutlookSessionFactory) ContactDeltaBackupHandler.this.getSessionFactory()).info(
                        "Processed contacts size: \"{}\", count: \"{}\", total: \"{}\"",
                        ConverterUtils.formatSize(processedSize),
                        holders.size(),
                        ((OutlookSessionFactory) ContactDeltaBackupHandler.this.getSessionFactory()).getDetailedContacts().getSavedCount().get()
                );

                ((OutlookSessionFactory) ContactDeltaBackupHandler.this.getSessionFactory()).getProcessedSize().addAndGet(processedSize);
            }
        };
    }

    /**
     * Chooses where the folder's delta read starts. The stored link continues from the last run
     * unless a full scan is forced or no link is stored. Otherwise the folder's beta
     * contacts/delta endpoint is requested with $select=id, so pages carry only ids and removal
     * data and getHolders fetches the details per contact.
     */
    private GateCriteria getDeltaLink(UserRow userRow, FolderRow folderRow, boolean fullScan) {
        String deltaLink = OutlookUtil.getDeltaLink(getSessionFactory(), pointRow, folderRow.getId());
        if (!fullScan && StringUtils.notEmpty(deltaLink)) {
            return GateCriteria.create(deltaLink);
        }

        return Office365Util.createCriteriaBeta(String.join("/", "users", userRow.getExternalId(), "contactFolders", folderRow.getExternalId(), "contacts", "delta"))
                .setParam("$select", "id")
        ;
    }

}
