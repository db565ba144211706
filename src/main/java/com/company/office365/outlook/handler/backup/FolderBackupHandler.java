/*
 * Backs up the Outlook folder tree of every user in one backup point for one folder type, saving a
 * FolderRow per folder found. voidHandle marks the run started, runs backupFolderItems through
 * TransactionalProvider, and always marks it finished. backupFolderItems pages through users. For
 * each user, obtainFolders lists folders through the Microsoft Graph folder gate, or through EWS
 * for the hold and public types, and convertFolders turns them into rows and recurses into
 * children by calling obtainFolders again. For incremental points, rows are matched against the
 * temporary last savepoint, and then rows still reported as deleted are saved again with DELETE
 * status.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
import com.company.core.data.GrantType;
import com.company.core.data.SessionFactory;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.VoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.ProcessHolder;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RestUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.transporter.CommandLineArgumentNames;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;
import com.ctc.wstx.exc.WstxParsingException;
import com.company.controller.data.ExtendedInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.item.ContactGroup;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

public class FolderBackupHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {
    /**
     * Column indexes passed to RowUtils.checksum, both for converted folders and for the notes
     * stub, so the two kinds of row get checksums built the same way.
     */
    public static final int[] FOLDER_CHECKSUM_INDEXES = {1, 3, 5, 6};

    /**
     * Page size for the user query in backupFolderItems: offsets 0, 100, 200 and so on until a
     * page comes back empty.
     */
    private final int userLimit = 100;
    /**
     * Page size for the folder scan in getStickyFolder.
     */
    private final int folderLimit = 100;

    /**
     * Backup point whose id is stamped on every row this handler saves; its type decides whether
     * the incremental comparisons run.
     */
    private final PointRow pointRow;
    /**
     * Folder kind this handler backs up; it picks the Graph path, the EWS root folder and the type
     * set on each converted row.
     */
    private final FolderType folderType;

    public FolderBackupHandler(PointRow pointRow, FolderType folderType) {
        this.pointRow = pointRow;
        this.folderType = folderType;
    }

    /**
     * Fetched again on every call from OutlookUtil for this session factory and folder type. The
     * discovered, processed and saved counters used across the methods all go through this lookup.
     */
    private DetailedInfo getDetailedInfo() {
        return OutlookUtil.getDetailedInfo(getSessionFactory(), folderType);
    }

    /**
     * The finally block runs finished() and removes the CBT-stuck cache key even when the backup
     * throws, so the cached flag is removed whether or not the backup succeeds.
     */
    @Override
    protected void voidHandle() {
        try {
            getDetailedInfo().started();
            // Resets the CBT-stuck flag to false for this run before any folder work starts.
            getSessionFactory().putCachedValue(SessionUtil.getCbtStuckKey(), Boolean.FALSE);
            TransactionalProvider.wrap(this::backupFolderItems, getSessionFactory());
        } finally {
            getDetailedInfo().finished();
            getSessionFactory().pullCachedValue(SessionUtil.getCbtStuckKey());
        }
    }

    /**
     * The filter's column 4 holds both CONTACT_GROUP and the handler's own type, because
     * getContactLists saves contact lists as CONTACT_GROUP rows under mail and contact folders.
     * Previous backups are prepared for both kinds before anything new is saved.
     */
    private void backupFolderItems() {
        final List<Character> folderTypes = new ArrayList<>();
        folderTypes.add(FolderType.CONTACT_GROUP.getId());
        folderTypes.add(folderType.getId());
        FolderRow folderFilter = new FolderRow();
        folderFilter.setColumnValue(4, folderTypes);

        RepositoryUtil.preparePreviousBackups(getSessionFactory(),
                                              pointRow,
                                              folderFilter,
                                              getSessionFactory().<OutlookDaoFactory>getDaoFactory().getFolderDao(),
                                              null);

        List<UserRow> userRows;
        // The offset is advanced before the page is processed, and the loop ends only on an empty
        // page. With 230 users the queries use offsets 0, 100, 200 and 300, and the fourth query
        // returns nothing and ends the loop.
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
            .setOffset(0)
            .setLimit(userLimit);
        do {
            userRows = getSessionFactory().<OutlookDaoFactory>getDaoFactory().getUserDao()
                                          .getRecursiveFull(pointRow, daoCriteriaBuilder.build());

            getSessionFactory().debug("Received {} user rows", userRows.size());
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());

            for (UserRow userRow : userRows) {
                // skip removed row from discovery
                if (Objects.equals(userRow.getStatus(), Status.DELETE)) {
                    getSessionFactory().info("Skip deleted user row: \"{}\"", userRow);
                    continue;
                }
                List<FolderRow> folderRows = obtainFolders(pointRow, userRow, null);

                // For mail, a "notes" folder row is added for each user. It is either the one kept
                // in this point or a new stub, and it counts once as discovered and processed. Its
                // children are listed with the stub as parent, giving the path
                // users/{id}/mailFolders/notes/childFolders.
                if (Objects.equals(folderType, FolderType.MAIL)) {
                    // insert "notes" folder
                    FolderRow stickyStubFolderRow = getStickyFolder(pointRow, userRow);
                    folderRows.add(stickyStubFolderRow);
                    getDetailedInfo().getDiscoveredCount().incrementAndGet();
                    getDetailedInfo().getProcessedCount().incrementAndGet();

                    List<FolderRow> stickyFolders = obtainFolders(pointRow, userRow, stickyStubFolderRow);
                    getDetailedInfo().getDiscoveredCount().addAndGet(stickyFolders.size());
                    getDetailedInfo().getProcessedCount().addAndGet(stickyFolders.size());
                    folderRows.addAll(stickyFolders);
                }

                getSessionFactory().debug("Received {} folder rows", folderRows.size());
                // A user with no folders (not even a notes stub) saves nothing and skips the
                // incremental comparison.
                if (folderRows.isEmpty()) {
                    continue;
                }
                getSessionFactory().info("The user \"{}\" has {} folders", userRow.getPrincipalName(), folderRows.size());

                // Existing rows are looked up by external id in the temporary last savepoint, and
                // their DELETE entries are dropped first. Rows matching an existing row on column
                // 8 are removed from the save list. The remaining rows that match on column 3 get
                // MODIFY status, while rows with no match stay ACTIVE.
                if (pointRow.getType() == BackupType.INCREMENTAL) {
                    List<FolderRow> existRows =
                        getSessionFactory().<OutlookDaoFactory>getDaoFactory().getFolderDao().getTempLastSavepoint(folderRows.stream()
                                                                                                                             .map(FolderRow::getExternalId)
                                                                                                                             .collect(
                                                                                                                                 Collectors.toList()));
                    getSessionFactory().info("Found \"{}\" folders!", existRows.size());
                    existRows.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE));

                    // remove not changed
                    folderRows.removeIf(n -> RowUtils.contains(existRows, n, new int[]{8}));
                    getSessionFactory().info("Different checksum \"{}\" folders!", folderRows.size());

                    // mark modified
                    folderRows.forEach(n -> {
                        if (RowUtils.contains(existRows, n, new int[]{3})) {
                            n.setStatus(Status.MODIFY);
                        }
                    });
                    // Every matched non-deleted row is removed from the temporary savepoint by id,
                    // including those dropped above as unchanged.
                    getSessionFactory().<OutlookDaoFactory>getDaoFactory().getFolderDao().deleteTempLastSavepoint(existRows.stream()
                                                                                                                            .map(FolderRow::getId)
                                                                                                                            .collect(
                                                                                                                                Collectors.toList()));
                }

                getSessionFactory().info("Save \"{}\" folders!", folderRows.size());
                // Rows are saved one by one; the saved counter grows by the list size after the
                // loop.
                folderRows.forEach(n -> getSessionFactory().<OutlookDaoFactory>getDaoFactory().getFolderDao().save(n));
                getDetailedInfo().getSavedCount().addAndGet(folderRows.size());
            }
        } while (!userRows.isEmpty());

        // Runs once, after all users. Each round fetches deleted rows and keeps those with no
        // parent, or whose parent row has this handler's type. The round removes them from the
        // temporary savepoint, then saves copies with a new id, this point's id and DELETE status.
        // The loop stops only when a round finds nothing left after filtering.
        if (pointRow.getType() == BackupType.INCREMENTAL) {
            List<FolderRow> folderRows;
            do {
                folderRows = getSessionFactory().<OutlookDaoFactory>getDaoFactory().getFolderDao().getDeleted();

                folderRows.removeIf(n -> {
                    if (Objects.isNull(n.getParentId())) {
                        return false;
                    } else {
                        FolderRow parentRow = getSessionFactory().<OutlookDaoFactory>getDaoFactory().getFolderDao().get(n.getParentId());
                        return !Objects.equals(folderType, parentRow.getType());
                    }
                });

                if (folderRows.isEmpty()) {
                    break;
                }

                getSessionFactory().<OutlookDaoFactory>getDaoFactory().getFolderDao().deleteTempLastSavepoint(folderRows.stream()
                                                                                                                         .map(FolderRow::getId)
                                                                                                                         .collect(
                                                                                                                             Collectors.toList()));
                for (FolderRow folderRow : folderRows) {
                    folderRow.generateId(getSessionFactory());
                    folderRow.setPointId(pointRow.getId());
                    folderRow.setStatus(Status.DELETE);
                }

                getSessionFactory().<OutlookDaoFactory>getDaoFactory().getFolderDao().save(folderRows);
            } while (true);
        }
    }

    /**
     * For incremental points, scans this point's folder rows page by page. It returns the first
     * non-deleted MAIL row of this user whose external id is "notes", keeping its id. For full
     * backups, or when no such row exists, it builds a new ACTIVE stub with a generated id.
     */
    private FolderRow getStickyFolder(final PointRow pointRow, UserRow userRow) {
        if (Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
            List<FolderRow> folderRows;
            DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(folderLimit);
            do {
                folderRows = getSessionFactory().<OutlookDaoFactory>getDaoFactory().getFolderDao().getRecursiveFull(pointRow, daoCriteriaBuilder);

                // The offset moves before the page is scanned, and an empty page ends the scan, as
                // in the user loop.
                daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());

                for (FolderRow folderRow : folderRows) {
                    // skip removed row from discovery
                    if (Objects.equals(folderRow.getStatus(), Status.DELETE) ||
                        !Objects.equals(folderRow.getUserId(), userRow.getId()) ||
                        !Objects.equals(folderRow.getType(), FolderType.MAIL) ||
                        !Objects.equals(folderRow.getExternalId(), "notes")) {
                        continue;
                    }
                    return folderRow;
                }
            } while (!folderRows.isEmpty());
        }
        FolderRow stickyStubFolderRow = new FolderRow();
        stickyStubFolderRow.generateId(getSessionFactory());
        stickyStubFolderRow.setDisplayName("Notes");
        stickyStubFolderRow.setWellKnownName("notes");
        stickyStubFolderRow.setExternalId("notes");
        stickyStubFolderRow.setPointId(pointRow.getId());
        stickyStubFolderRow.setUserId(userRow.getId());
        stickyStubFolderRow.setType(FolderType.MAIL);
        stickyStubFolderRow.setStatus(Status.ACTIVE);
        stickyStubFolderRow.setReadOnly(false);
        // The checksum is computed only after every field is set, using the same indexes as
        // convertFolders.
        stickyStubFolderRow.setChecksum(RowUtils.checksum(stickyStubFolderRow, FOLDER_CHECKSUM_INDEXES));
        return stickyStubFolderRow;
    }

    /**
     * Returns this level's rows, including every level below them, since convertFolders recurses
     * back here for folders with children. parentFolderRow is null at the top level; the EWS
     * branch ignores it and always starts from the type's well-known folder.
     */
    private List<FolderRow> obtainFolders(PointRow pointRow, UserRow userRow, FolderRow parentFolderRow) {
        List<FolderRow> folderRows = new ArrayList<>();
        List<FolderRow> folderSkippedRows = new ArrayList<>();
        if (Objects.equals(folderType, FolderType.IN_PLACE) ||
            Objects.equals(folderType, FolderType.IN_PLACE_HOLD) ||
            Objects.equals(folderType, FolderType.PUBLIC_FOLDER) ||
            Objects.equals(folderType, FolderType.LITIGATION_HOLD)) {
            // The EWS types are listed only when the cached flag for their item type is true; a
            // missing value counts as false, and the result is then an empty list.
            if (CommonUtils.valueOrDefault((Boolean) getSessionFactory().peekCachedValue(OutlookUtil.getItemTypeId(folderType)),
                                           Boolean.FALSE)) {
                folderRows.addAll(getEwsFolders(userRow, null));
            }
        } else {
            // The type segment is left as a %s placeholder and filled in afterwards. For user
            // "u1", parent "p1" and MAIL, the path becomes "users/u1/%s/p1/childFolders" and then
            // "users/u1/mailFolders/p1/childFolders".
            String path = String.join("/", "users", userRow.getExternalId(), "%s");
            if (Objects.nonNull(parentFolderRow)) {
                path = String.join("/", path, parentFolderRow.getExternalId(), "childFolders");
            }
            path = String.format(path, getPathByType(folderType));

            // Contact folders go through the beta criteria; every other Graph type uses v1.
            GateCriteria criteria = Objects.equals(folderType, FolderType.CONTACT) ? Office365Util.createCriteriaBeta(path, 999) :
                                    Office365Util.createCriteriaV1(path, 999);
            IteratorGate<Folder> iteratorGate = getSessionFactory().<OutlookGateFactory>getGateFactory().getFolderGate().bind(criteria);

            while (iteratorGate.hasNext()) {
                // Each call returns one page of folders; the gate is drained until hasNext is
                // false.
                List<Folder> folders = iteratorGate.next();

                // add folders allowed for backup
                folderRows.addAll(convertFolders(pointRow,
                                                 userRow,
                                                 parentFolderRow,
                                                 folders.stream().filter(OutlookUtil::allowBackupFolder).collect(Collectors.toList()),
                                                 Objects.equals(FolderType.CONTACT, folderType)));

                // collect skipped folders (except outbox) for warnings
                List<Folder> ignoredFolders = new ArrayList<>();
                // Folders refused by allowBackupFolder, other than one named "outbox" in any case,
                // are converted only to produce warnings. Their converted rows include their
                // children's rows and bump the processed counter, but none of them are saved.
                for(Folder ignoredFolder: folders) {
                    if (!OutlookUtil.allowBackupFolder(ignoredFolder) && !Objects.equals(CommonUtils.valueOrEmpty(ignoredFolder.getDisplayName()).toLowerCase(), "outbox")) {
                        ignoredFolders.add(ignoredFolder);
                    }
                }
                folderSkippedRows.addAll(convertFolders(pointRow,
                                                 userRow,
                                                 parentFolderRow,
                                                 ignoredFolders,
                                                 Objects.equals(FolderType.CONTACT, folderType)));
            }

            // Contact lists are searched only in the folders directly under this level's parent
            // (null parent at the top). Deeper folders get their lists when convertFolders
            // recurses into obtainFolders for them.
            if (Objects.equals(folderType, FolderType.CONTACT) || Objects.equals(folderType, FolderType.MAIL)) {
                // add contact lists
                folderRows.addAll(getContactLists(userRow, folderRows.stream()
                                                                     .filter(n -> Objects.equals(n.getParentId(),
                                                                                                 Objects.nonNull(parentFolderRow) ? parentFolderRow.getId() : null))
                                                                     .collect(Collectors.toList())));
            }

            // Warnings for skipped folders are logged only when the hide-notifications job
            // argument is false.
            if (!ProtobufUtil.getJavaBoolArg(getSessionFactory(),
                            CommandLineArgumentNames.ARGUMENT_NAME.JOB_SKIPPED_ITEMS_HIDE_NOTIFICATIONS.getValue())) {
                folderSkippedRows.forEach(
                        folderRow -> getSessionFactory().warn("Skipping backup items for readonly folder: \"{}\"...", folderRow)
                );
            }
        }
        return folderRows;
    }

    /**
     * Needs an app token for the EWS resource that carries "full_access_as_app"; without it, the
     * method returns an empty list and no folder is searched. Each folder is read in EWS pages of
     * 100 items holding only the "IPM.DistList" item class. Every found list becomes a child row
     * of its folder, retyped as CONTACT_GROUP, and the result is deduplicated with distinct().
     */
    private List<FolderRow> getContactLists(UserRow userRow, List<FolderRow> folderRows) {
        String psToken = getSessionFactory()
                .<OutlookGateFactory>getGateFactory()
                .getOAuth2Gate()
                .authorizationToken(false, EwsUtil.getPsResource(), GrantType.CLIENT_CREDENTIALS);

        List<FolderRow> contactLists = new ArrayList<>();
        if (getSessionFactory().<OutlookGateFactory>getGateFactory()
                .getOAuth2Gate()
                .hasPermissions(psToken, "full_access_as_app")) {
            SearchFilter.IsEqualTo searchFilter = new SearchFilter.IsEqualTo(ItemSchema.ItemClass, "IPM.DistList");

            for (FolderRow folderRow : folderRows) {
                // The view, and the attempt count below it, are new for each folder, so the
                // retries and offsets of one folder do not carry over to the next.
                ItemView itemView = new ItemView(100, 0);

                int attempts = 0;
                while (true) {
                    // Called before every attempt, retries included.
                    getSessionFactory().isAborted();
                    try (ExchangeService service = EwsUtil.getEwsService(getSessionFactory(), userRow)) {
                        // The timeout comes from the attempt count, so later retries get
                        // RestUtil's timeout for a higher attempt.
                        service.setTimeout(RestUtil.getTimeoutByAttempt(attempts));

                        FindItemsResults<Item> items;
                        do {
                            // The request resumes at itemView's offset. Because the offset is
                            // raised once per converted item, a retry after a failure mid-page
                            // starts after the last list already added.
                            items = service.findItems(FolderId.getFolderIdFromString(EwsUtil.convertToEwsId(folderRow.getExternalId()).getUniqueId()),
                                                      searchFilter,
                                                      itemView);

                            for(Item item : items){
                                // The cast relies on the search filter returning only distribution
                                // lists.
                                ContactGroup contactGroup = (ContactGroup) item;
                                getDetailedInfo().getDiscoveredCount().incrementAndGet();
                                Folder folder = new Folder();
                                folder.setId(contactGroup.getId().getUniqueId());
                                folder.setDisplayName(contactGroup.getDisplayName());
                                List<FolderRow> folders = convertFolders(pointRow, userRow, folderRow, Collections.singletonList(folder), false);
                                contactLists.addAll(folders);
                                itemView.setOffset(itemView.getOffset() + 1);
                            }
                        } while (items.isMoreAvailable());
                        // Only reached after the last page for this folder; it leaves the retry
                        // loop for the next folder.
                        break;
                    } catch (Exception ex) {
                        // The latest EWS failure is kept in the session cache under
                        // "EWS_EXCEPTION" before any decision is made.
                        getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);

                        EwsUtil.throwIfEwsDisabled(ex);

                        boolean isRepeatableError = EwsUtil.isRepeatableError(ex);

                        // For EWS service errors, an XML parsing cause skips exactly one item by
                        // raising the offset, then retries without using an attempt. Other errors
                        // retry after a 10 second sleep while attempts stays at or below 20, the
                        // message is not the folder-versus-item id mismatch, and EwsUtil marks the
                        // error as repeatable and not skippable. Because of the post-increment,
                        // the 22nd consecutive failure falls through to the warning and the folder
                        // is abandoned.
                        if ((ex instanceof ServiceResponseException) || (ex instanceof ServiceRequestException)) {
                            getSessionFactory().info("MS EWS error (on {} \"{}\" folder): {}={}",
                                    folderRow.getType(),
                                    folderRow.getDisplayName(),
                                    ex.getClass(),
                                    ex.getMessage());

                            // XML parsing failure - skip item
                            if (ThrowableUtils.getReason(ex) instanceof WstxParsingException) {
                                getSessionFactory().addWarning(NotificationService.ID.error276,
                                        new ExtendedInfo()
                                                .setLocation(userRow.getDisplayName())
                                                .setInternalId(String.format("Skip ContactList %s in %s \"%s\" folder by illegal character reason",
                                                        itemView.getOffset(),
                                                        folderRow.getType(),
                                                        folderRow.getDisplayName()))
                                                .setDateTime(DateTime.now())
                                                .setSourceObject(folderRow.getDisplayName())
                                                .setSystemErrorCode(NotificationService.ID.error276.name())
                                                .setErrorDescription(ex.getMessage()));

                                // Skipping the unreadable item moves the offset past it, so the
                                // next attempt resumes after it.
                                itemView.setOffset(itemView.getOffset() + 1);
                            } else if (attempts++ <= 20 &&
                                       !CommonUtils.valueOrEmpty(ex.getMessage()).contains("Expected a folder Id but received an item Id") &&
                                       !EwsUtil.needToSkipDiscoveryItem(ex) &&
                                       isRepeatableError) {
                                CommonException.ignore(ex);

                                getSessionFactory().info("Endless repetition to get ContactLists content. {}", ex.getMessage());
                                ThreadUtils.sleep(TimeUnit.SECONDS.toMillis(10));
                            } else {
                                getSessionFactory().addWarning(NotificationService.ID.error276,
                                        new ExtendedInfo()
                                                .setLocation(userRow.getDisplayName())
                                                .setInternalId(String.format("Skip ContactList %s in %s \"%s\" folder",
                                                        itemView.getOffset(),
                                                        folderRow.getType(),
                                                        folderRow.getDisplayName()))
                                                .setDateTime(DateTime.now())
                                                .setSourceObject(folderRow.getDisplayName())
                                                .setSystemErrorCode(NotificationService.ID.error276.name())
                                                .setErrorDescription(ex.getMessage()));
                                // Leaves the retry loop, so the rest of this folder's contact
                                // lists are not read; lists already collected are kept.
                                break;
                            }
                        } else if (attempts++ <= 20 && isRepeatableError) {
                            // Non-service errors retry at once, with no sleep, up to the same 21
                            // retries, and only when repeatable. Any other error aborts the whole
                            // backup.
                            getSessionFactory().info("Retry backup ContactList info {}", attempts);
                        } else {
                            throw CommonException.build(ex, "Failed to backup ContactLists from \"%s\" folder", folderRow.getDisplayName());
                        }
                    }
                }
            }
        }

        // convertFolders typed these rows with the handler's type; here they are all set to
        // CONTACT_GROUP.
        contactLists.forEach(n -> n.setType(FolderType.CONTACT_GROUP));
        return contactLists.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Lists the folders under the type's well-known EWS folder, or under parentFolderRow's
     * external id when recursing, in pages of 100. Each kept folder is converted and, if it has
     * children, recursed into with its own view and attempt count. The name and class filters
     * below apply at every depth of that recursion.
     */
    private List<FolderRow> getEwsFolders(UserRow userRow, FolderRow parentFolderRow) {
        List<FolderRow> folderRows = new ArrayList<>();
        FolderView folderView = new FolderView(100, 0);

        // The attempt count is not reset on success within a call; a service-error sequence resets
        // it to 0 after skipping one entry.
        int attempts = 0;
        while (true) {
            getSessionFactory().isAborted();
            try (ExchangeService service = EwsUtil.getEwsService(getSessionFactory(), userRow)) {
                service.setTimeout(RestUtil.getTimeoutByAttempt(attempts));

                // The well-known root is computed first and replaced only when a parent row is
                // given.
                FolderId folderId = FolderId.getFolderIdFromWellKnownFolderName(EwsUtil.getWellKnownNameByFolderType(folderType));
                if (Objects.nonNull(parentFolderRow)) {
                    folderId = FolderId.getFolderIdFromString(parentFolderRow.getExternalId());
                }

                FindFoldersResults results;
                do {
                    results = service.findFolders(folderId, folderView);

                    for (microsoft.exchange.webservices.data.core.service.folder.Folder msFolder : results.getFolders()) {
                        // A skipped folder moves the offset too, as the next page starts after it.
                        if (StringUtils.isEmpty(msFolder.getDisplayName())) {
                            folderView.setOffset(folderView.getOffset() + 1);
                            continue;
                        }
                        // IN_PLACE keeps only folders of class "IPF.Note", IN_PLACE_HOLD only
                        // "DiscoveryHolds", LITIGATION_HOLD only "Purges". PUBLIC_FOLDER keeps
                        // every folder with a display name.
                        if (Objects.equals(folderType, FolderType.IN_PLACE) &&
                            !Objects.equals(msFolder.getFolderClass(), "IPF.Note")) {
                            folderView.setOffset(folderView.getOffset() + 1);
                            continue;
                        }
                        if (Objects.equals(folderType, FolderType.IN_PLACE_HOLD) &&
                            !Objects.equals(msFolder.getDisplayName(), "DiscoveryHolds")) {
                            folderView.setOffset(folderView.getOffset() + 1);
                            continue;
                        }
                        if (Objects.equals(folderType, FolderType.LITIGATION_HOLD) &&
                            !Objects.equals(msFolder.getDisplayName(), "Purges")) {
                            folderView.setOffset(folderView.getOffset() + 1);
                            continue;
                        }

                        Folder folder = new Folder();
                        folder.setId(msFolder.getId().getUniqueId());
                        folder.setDisplayName(msFolder.getDisplayName());
                        // The well-known name is read through CommonUtils.readValue with null as
                        // the fallback, and is null when the id carries no well-known folder name.
                        folder.setWellKnownName(CommonUtils.readValue(() -> {
                            WellKnownFolderName folderName = msFolder.getId().getFolderName();
                            if (Objects.isNull(folderName)) {
                                return null;
                            }
                            return folderName.name();
                        }, null));

                        // Well-known names are not loaded through Graph here; the value set above
                        // is kept.
                        List<FolderRow> folders = convertFolders(pointRow, userRow, parentFolderRow, Collections.singletonList(folder), false);
                        folderRows.addAll(folders);

                        if (msFolder.getChildFolderCount() > 0) {
                            folderRows.addAll(getEwsFolders(userRow, folders.get(0)));
                        }
                        // The offset moves only after the folder and its subtree are done, so a
                        // retry does not repeat it.
                        folderView.setOffset(folderView.getOffset() + 1);
                    }
                } while (results.isMoreAvailable());

                break;
            } catch (Exception ex) {
                // The failure is cached under "EWS_EXCEPTION", and EwsUtil may rethrow it first
                // when EWS is disabled.
                getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);

                EwsUtil.throwIfEwsDisabled(ex);

                boolean isRepeatableError = EwsUtil.isRepeatableError(ex);

                // Service errors never end the listing. They retry, and every 22nd consecutive
                // failure (when attempts exceeds 20) resets the count, warns and skips the entry
                // at the current offset. Each such retry sleeps for EwsUtil's timeout for the
                // current attempt count.
                if ((ex instanceof ServiceResponseException) || (ex instanceof ServiceRequestException)) {
                    getSessionFactory().info("MS EWS error (on {} \"{}\" folder): {}={}",
                            Objects.nonNull(parentFolderRow) ? parentFolderRow.getType() : folderType,
                            Objects.nonNull(parentFolderRow) ? parentFolderRow.getDisplayName() : folderType,
                            ex.getClass(),
                            ex.getMessage());

                    if (attempts++ > 20) {
                        attempts = 0;

                        getSessionFactory().addWarning(NotificationService.ID.error276,
                                String.format("Skip content %s in %s folder",
                                        folderView.getOffset(),
                                        folderType));
                        folderView.setOffset(folderView.getOffset() + 1);
                    } else {
                        CommonException.ignore(ex);

                        getSessionFactory().info("Endless repetition to get {} content. {}", folderType, ex.getMessage());
                    }
                } else if (attempts++ <= 20 && isRepeatableError) {
                    // Repeatable non-service errors retry at once, skipping the sleep, while the
                    // pre-increment count is at most 20; anything else aborts the backup.
                    getSessionFactory().info("Retry backup {} info {}", folderType, attempts);
                    continue;
                } else {
                    throw CommonException.build(ex, "Failed to backup %s folder", folderType);
                }
                ThreadUtils.sleep(EwsUtil.getEwsTimeoutByAttempt(attempts));
            }
        }
        // Pages retried after a failure resume at the saved offset, and distinct() drops rows that
        // compare equal.
        return folderRows.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Graph path segment for the three Graph folder types; any other type, such as the EWS-only
     * ones or CONTACT_GROUP, throws as unsupported.
     */
    private String getPathByType(FolderType folderType) {
        switch (folderType) {
            case MAIL:
                return "mailFolders";
            case CONTACT:
                return "contactFolders";
            case CALENDAR:
                return "calendars";
            default:
                throw CommonException.unsupported(folderType);
        }
    }

    /**
     * loadWellKnownName is true only for contact folders from the Graph branch. All the per-folder
     * beta requests (selecting id and wellKnownName) are created before any result is read. A
     * failed request is ignored and leaves that folder's well-known name unchanged.
     */
    private List<FolderRow> convertFolders(PointRow pointRow, UserRow userRow, FolderRow parentFolderRow, List<Folder> folders, boolean loadWellKnownName) {
        if (loadWellKnownName) {
            // load well-known names of the folders
            List<Pair<Folder, ProcessHolder<Pair<GateCriteria, SessionFactory>, Folder>>> holders = new ArrayList<>();
            for (Folder folder : folders) {
                holders.add(Pair.of(folder,
                                    getSessionFactory()
                                        .<OutlookGateFactory>getGateFactory()
                                        .getFolderGate()
                                        .getHolder(
                                            Office365Util.createCriteriaBeta(String.join("/", "users", userRow.getExternalId(), getPathByType(folderType), folder.getId()))
                                            .setParam("$select", "id,wellKnownName"))));
            }
            for (Pair<Folder, ProcessHolder<Pair<GateCriteria, SessionFactory>, Folder>> holder : holders) {
                try {
                    holder.getLeft().setWellKnownName(holder.getRight().getResult().getWellKnownName());
                } catch (Throwable th) {
                    CommonException.ignore(th);
                }
            }
        }
        List<FolderRow> folderRows = new ArrayList<>();
        for (Folder folder : folders) {
            getSessionFactory().isAborted();

            // Each folder becomes a new row with a generated id, the handler's type, ACTIVE status
            // and this point's id. The checksum is computed after the parent id is set.
            FolderRow folderRow = ApplicationContextProvider.getConversionService().convert(folder, FolderRow.class);
            folderRow.generateId(getSessionFactory());
            folderRow.setType(folderType);
            folderRow.setUserId(userRow.getId());
            folderRow.setStatus(Status.ACTIVE);
            folderRow.setPointId(pointRow.getId());
            if (Objects.nonNull(parentFolderRow)) {
                folderRow.setParentId(parentFolderRow.getId());
            }
            folderRow.setChecksum(RowUtils.checksum(folderRow, FOLDER_CHECKSUM_INDEXES));

            // A row already saved by an earlier try of this session is left out of the result, but
            // it still takes the stored id and is still used as the parent of its children.
            if (!isStoredFolder(folderRow)) {
                folderRows.add(folderRow);
            }

            // For incremental points, exactly one non-deleted savepoint row with the same external
            // id and an equal checksum makes this row reuse that id. Zero or several matches keep
            // the generated id. The list holds the same object, so the change shows there too.
            if (pointRow.getType() == BackupType.INCREMENTAL) {
                List<FolderRow> existRows =
                    getSessionFactory().<OutlookDaoFactory>getDaoFactory().getFolderDao().getTempLastSavepoint(Collections.singletonList(folderRow.getExternalId()));

                existRows.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE));

                if (existRows.size() == 1) {
                    FolderRow existsFolderRow = existRows.get(0);

                    if (Objects.equals(existsFolderRow.getChecksum(), folderRow.getChecksum())) {
                        folderRow.setId(existsFolderRow.getId());
                    }
                }
            }

            // Iterate child folders
            if (CommonUtils.valueOrDefault(folder.getChildCount(), 0L) > 0) {
                // The recursion runs after any id reuse, so children's parent ids point at the
                // final id of this row.
                folderRows.addAll(obtainFolders(pointRow, userRow, folderRow));
            }

            // Counted once per folder, after its subtree, whether or not the row was returned.
            getDetailedInfo().getProcessedCount().incrementAndGet();
        }
        return folderRows;
    }

    /**
     * Only looks up stored rows when the session is on a retry; on the first run (retry count 0)
     * nothing counts as stored. A match needs the same point, checksum and external id, and on a
     * match the stored row's id is copied onto folderRow.
     */
    private boolean isStoredFolder(FolderRow folderRow) {
        if (getSessionFactory().getRetryingCount().get() == 0) {
            return false;
        }
        FolderRow folderFilter = new FolderRow();
        folderFilter.setPointId(folderRow.getPointId());
        folderFilter.setChecksum(folderRow.getChecksum());
        folderFilter.setExternalId(folderRow.getExternalId());
        FolderRow storedFolderRow = getSessionFactory().<OutlookDaoFactory>getDaoFactory().getFolderDao().get(folderFilter);

        if (Objects.nonNull(storedFolderRow)) {
            folderRow.setId(storedFolderRow.getId());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Appends the folder type name, such as ":MAIL", to the base description.
        return super.toString() + ":" + folderType.name();
    }
}
