/*
 * Backs up one folder type's folder tree for the users under a backup point, turning Graph folders
 * into folder rows. processItems pages through user rows and skips users marked DELETE. For each
 * user it saves the root folders, then, for mail, hold, in-place and contact types, walks child
 * folders depth-first page by page. Each batch is converted, stripped of unchanged folders in
 * incremental backups, and saved. folderIdMap links external folder IDs to row IDs so a child can
 * point at its parent's row, and all of this runs inside one transaction wrapped by voidHandle.
 */
package com.company.office365.outlook.handler.backup.msgraph;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.VoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.GraphMailboxThrottle;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.handler.backup.FolderBackupHandler;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

public class MGFolderBackupHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {

    /**
     * Page size for user-row queries; the offset grows by this amount each pass, so queries run at
     * offsets 0, 100, 200 and so on.
     */
    private final int userLimit = 100;

    private final PointRow pointRow;

    private final FolderType folderType;

    /**
     * Maps a folder's external ID to the row ID saved for it in this run, or to the existing row
     * ID when an incremental backup keeps an unchanged folder. convert reads it to set parentId,
     * so a parent must be entered here before its children are converted.
     */
    private final ConcurrentMap<String, String> folderIdMap = new ConcurrentHashMap<>();

    public MGFolderBackupHandler(final PointRow pointRow, final FolderType folderType) {
        this.pointRow = pointRow;
        this.folderType = folderType;
    }

    private DetailedInfo getDetailedInfo() {
        return OutlookUtil.getDetailedInfo(getSessionFactory(), folderType);
    }

    @Override
    protected void voidHandle() {
        try {
            getDetailedInfo().started();
            // The cached CbtStuck flag is set to FALSE for the run and pulled again in finally, so
            // it doesn't outlive this handler even when processing throws.
            getSessionFactory().putCachedValue(SessionUtil.getCbtStuckKey(), Boolean.FALSE);
            TransactionalProvider.wrap(this::processItems, getSessionFactory());
        } finally {
            getDetailedInfo().finished();
            getSessionFactory().pullCachedValue(SessionUtil.getCbtStuckKey());
        }
    }

    private void processItems() {
        final FolderRow folderFilter = new FolderRow();
        folderFilter.setType(folderType);
        // Called once, before the paging loop, with a filter that carries only this handler's
        // folder type.
        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, folderFilter, getSessionFactory().getDaoFactory().getFolderDao(), null);

        final DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(userLimit);
        List<UserRow> userRows;
        do {
            userRows = getSessionFactory().getDaoFactory().getUserDao().getRecursiveFull(pointRow, daoCriteriaBuilder.build());
            getSessionFactory().debug("Received {} user rows", userRows.size());
            // The offset is advanced before the page is processed, and the loop ends only when a
            // query returns no rows; for 250 users that means queries at offsets 0, 100 and 200
            // plus a final empty one at 300.
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
            for (final UserRow userRow : userRows) {
                if (Objects.equals(userRow.getStatus(), Status.DELETE)) {
                    getSessionFactory().info("Skip deleted user row: \"{}\"", userRow);
                    continue;
                }
                // Calendar and any unlisted type get root folders only, which also keeps the
                // CALENDAR exception in getEndpoint from being reached.
                final boolean discoveryFolderChildren = Objects.equals(folderType, FolderType.MAIL)
                        || Objects.equals(folderType, FolderType.LITIGATION_HOLD)
                        || Objects.equals(folderType, FolderType.IN_PLACE)
                        || Objects.equals(folderType, FolderType.IN_PLACE_HOLD)
                        || Objects.equals(folderType, FolderType.CONTACT);
                processFolders(userRow, discoveryFolderChildren);
            }
        } while (!userRows.isEmpty());

        // After all users, passes a callback that gives each row it handles a new ID, this point's
        // ID and DELETE status.
        OutlookUtil.writeRemainingAsDeleted(getSessionFactory(), pointRow, getSessionFactory().getDaoFactory().getFolderDao(), 0, row -> {
            row.generateId(getSessionFactory());
            row.setPointId(pointRow.getId());
            row.setStatus(Status.DELETE);
        }, folderType + "_folders");
    }

    private void processFolders(final UserRow userRow, final boolean discoveryFolderChildren) {
        // Process ROOT folders
        final List<Folder> rootFolders = OutlookUtil.getRootFolders(getSessionFactory(), userRow.getExternalId(), folderType);
        // Roots are saved with rootLevel true, so convert sets no parentId for them, and they
        // don't go through allowBackupFolder.
        processAndSaveFolders(userRow, rootFolders, true);

        if (!discoveryFolderChildren) {
            // Not always required process children folders
            return;
        }

        // Process children folders
        for (final Folder folder : rootFolders) {
            // Subtrees are walked only after all roots are saved, so every root's ID is already in
            // folderIdMap.
            processChildrenFolders(userRow, folder.getId());
        }
    }

    /**
     * Recursively saves the children of one folder, one page at a time, then descends into each
     * allowed child. A skipped folder is not descended into, so its whole subtree is left out, and
     * recursion depth follows folder nesting depth.
     */
    private void processChildrenFolders(final UserRow userRow, final String parentFolderEID) {
        final String path = String.join("/", "users", userRow.getExternalId(), getEndpoint(folderType), parentFolderEID, "childFolders");
        final GraphMailboxThrottle.Key mailboxKey = keyFor(userRow);
        // Asks the beta endpoint for pages of up to 999 child folders, hidden ones included,
        // tagged with the mailbox's throttle key.
        final GateCriteria criteria = Office365Util.createCriteriaBeta(path, 999)
                .setParam("includeHiddenFolders", Boolean.TRUE.toString())
                .setMailboxKey(mailboxKey);
        final IteratorGate<Folder> iteratorGate = getSessionFactory().getGateFactory().getFolderGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            // The mailbox throttle is held only while fetching a page and is released in finally
            // even if next() throws, so it is free again before the recursive calls below, which
            // acquire it themselves.
            GraphMailboxThrottle.acquire(getSessionFactory(), mailboxKey);
            final List<Folder> folders;
            try {
                folders = iteratorGate.next();
            } finally {
                GraphMailboxThrottle.release(mailboxKey);
            }
            final List<Folder> toBeProcessed = new ArrayList<>();
            for (final Folder folder : folders) {
                if (!allowBackupFolder(folder)) {
                    // Folder is not allowed for backup
                    getSessionFactory().warn("Skipping backup items for readonly folder: \"{}\"=>\"{}\"...", folder.getDisplayName(), folder.getId());
                    continue;
                }
                toBeProcessed.add(folder);
            }
            // Saving this page first puts each child's ID into folderIdMap, which the recursive
            // calls need to set parentId on the grandchildren.
            processAndSaveFolders(userRow, toBeProcessed, false);
            for (final Folder folder : toBeProcessed) {
                processChildrenFolders(userRow, folder.getId());
            }
        }
    }

    private GraphMailboxThrottle.Key keyFor(final UserRow userRow) {
        return GraphMailboxThrottle.keyFor(getSessionFactory(), userRow.getExternalId());
    }

    private boolean allowBackupFolder(final Folder folder) {
        // In IN_PLACE_HOLD backups, a child folder named SearchDiscoveryHoldsFolder, in any letter
        // case, is refused before the general OutlookUtil rule applies.
        if (FolderType.IN_PLACE_HOLD.equals(folderType) && "SearchDiscoveryHoldsFolder".equalsIgnoreCase(folder.getDisplayName())) {
            return false;
        }
        return OutlookUtil.allowBackupFolder(folder);
    }

    /**
     * Processed count grows by the folders received and saved count by the rows actually saved, so
     * a batch of 10 folders with 7 unchanged adds 10 and 3.
     */
    private void processAndSaveFolders(final UserRow userRow, final List<Folder> folders, final boolean rootLevel) {
        List<FolderRow> folderRows = convert(userRow, folders, rootLevel);

        if (pointRow.getType() == BackupType.INCREMENTAL) {
            // Looks up last-savepoint rows by this batch's external IDs; rows with DELETE status
            // are dropped from the result before matching.
            List<FolderRow> existRows = getSessionFactory().getDaoFactory().getFolderDao().getTempLastSavepoint(folderRows.stream().map(FolderRow::getExternalId).collect(Collectors.toList()));
            getSessionFactory().info("Found \"{}\" folders!", existRows.size());
            existRows.removeIf(r -> Objects.equals(r.getStatus(), Status.DELETE));
            getSessionFactory().info("Filtered result \"{}\" folders!", existRows.size());

            Iterator<FolderRow> iterator = folderRows.iterator();
            while (iterator.hasNext()) {
                final FolderRow folderRow = iterator.next();
                // A row matching an existing one on field index 8 is treated as unchanged: it
                // isn't saved again, and its external ID maps to the existing row ID so its
                // children still find their parent.
                final FolderRow existedFolderRow = RowUtils.search(existRows, folderRow, new int[]{8});
                if (existedFolderRow != null) {
                    folderIdMap.put(folderRow.getExternalId(), existedFolderRow.getId());
                    iterator.remove();
                }
            }

            getSessionFactory().info("Different checksum \"{}\" folders!", folderRows.size());

            OutlookUtil.showDifferenceRows(getSessionFactory(), getSessionFactory().getDaoFactory().getFolderDao(), existRows, folderRows, FolderBackupHandler.FOLDER_CHECKSUM_INDEXES, 3);

            folderRows.forEach(folderRow -> {
                // Remaining rows that match an existing row on field index 3 are saved with MODIFY
                // instead of ACTIVE status.
                if (RowUtils.contains(existRows, folderRow, new int[]{3})) {
                    folderRow.setStatus(Status.MODIFY);
                }
            });

            // Passes the IDs of every non-DELETE row that was found, both the unchanged ones and
            // those superseded by a new row.
            getSessionFactory().getDaoFactory().getFolderDao().deleteTempLastSavepoint(existRows.stream().map(FolderRow::getId).collect(Collectors.toList()));
        }

        // Runs for both backup types after unchanged rows were removed, so only rows about to be
        // saved map to their new IDs.
        for (final FolderRow folderRow : folderRows) {
            folderIdMap.put(folderRow.getExternalId(), folderRow.getId());
        }

        getSessionFactory().info("Received: \"{}\" save \"{}\" folders!", folders.size(), folderRows.size());
        getSessionFactory().getDaoFactory().getFolderDao().saveTotal(folderRows);
        getDetailedInfo().getProcessedCount().addAndGet(folders.size());
        getDetailedInfo().getSavedCount().addAndGet(folderRows.size());
    }

    /**
     * Builds ACTIVE rows with fresh IDs for this point and user; the checksum is computed last so
     * it covers the parentId and well-known name set above.
     */
    private List<FolderRow> convert(UserRow userRow, List<Folder> folders, boolean rootLevel) {
        List<FolderRow> folderRows = new ArrayList<>();
        for (final Folder folder : folders) {
            final FolderRow folderRow = ApplicationContextProvider.getConversionService().convert(folder, FolderRow.class);
            folderRow.generateId(getSessionFactory());
            folderRow.setType(folderType);
            folderRow.setUserId(userRow.getId());
            folderRow.setStatus(Status.ACTIVE);
            folderRow.setPointId(pointRow.getId());

            // Root folders and folders without a parent ID get no parentId; any other folder whose
            // parent's external ID isn't mapped yet throws IllegalArgumentException.
            if (!rootLevel && !StringUtils.isEmpty(folder.getParentId())) {
                // Parent folder MUST be imported/processed before
                if (!folderIdMap.containsKey(folder.getParentId())) {
                    throw new IllegalArgumentException("Cannot find folder with EID: " + folder.getParentId());
                }
                folderRow.setParentId(folderIdMap.get(folder.getParentId()));
            }

            if (rootLevel && FolderType.CALENDAR.equals(folderType) && StringUtils.isEmpty(folderRow.getWellKnownName())) {
                // Root calendar without a well-known name is named "Calendar"
                folderRow.setWellKnownName("Calendar");
            }

            folderRow.setChecksum(RowUtils.checksum(folderRow, FolderBackupHandler.FOLDER_CHECKSUM_INDEXES));
            folderRows.add(folderRow);
        }

        return folderRows;
    }

    /**
     * Picks the collection used in the childFolders path: contactFolders for CONTACT, mailFolders
     * for MAIL and every other non-calendar type; CALENDAR throws.
     */
    private String getEndpoint(FolderType folderType) {
        switch (folderType) {
            case CALENDAR:
                throw new IllegalArgumentException("Calendars is unsupported for children folders");
            case CONTACT:
                return "contactFolders";
            case MAIL:
            default:
                return "mailFolders";
        }
    }
}
