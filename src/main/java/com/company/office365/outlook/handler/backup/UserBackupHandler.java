package com.company.office365.outlook.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.VoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.RepositoryUtil;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.UserDao;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.product.util.RowUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Backs up a single user row into the given point, inside one transaction, and updates the
 * detailed-user counters.
 */
public class UserBackupHandler<S extends OutlookSessionFactory<?, ?>> extends VoidHandler<S> {

    @Deprecated
    private static final int[] USER_CHECKSUM_INDEXES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    public static final int[] MIN_USER_CHECKSUM_INDEXES = {4, 10};

    private final PointRow pointRow;

    private final UserRow userRow;

    public UserBackupHandler(PointRow pointRow, UserRow userRow) {
        this.pointRow = pointRow;
        this.userRow = userRow;
    }

    @Override
    protected void voidHandle() {
        getSessionFactory().getDetailedUsers().started();
        TransactionalProvider.wrap((Runnable) this::backupUserItems, getSessionFactory());
        getSessionFactory().getDetailedUsers().finished();
    }

    private void backupUserItems() {
        getSessionFactory().isAborted();
        final UserDao userDao = getSessionFactory().getDaoFactory().getUserDao();
        // Checking parents backup to determine it incrementals.
        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, userDao);

        getSessionFactory().getDetailedUsers().getDiscoveredCount().incrementAndGet();
        // Prepare user for save...
        userRow.setPointId(pointRow.getId());
        userRow.generateId(getSessionFactory());
        userRow.setStatus(Status.ACTIVE);
        // The checksum is taken last, after point id, id and status are set. isStoredUser and the
        // incremental comparison both rely on this value.
        userRow.setChecksum(RowUtils.checksum(userRow, MIN_USER_CHECKSUM_INDEXES));

        // Deduplicate users.
        final List<UserRow> userRows = new ArrayList<>();
        // The list holds at most this one user. It stays empty when a retry finds the same row
        // already saved, so nothing is written twice.
        if (!isStoredUser(userRow)) {
            userRows.add(userRow);
        }

        // Separate exist users by checksums > database request for checking exist users.
        if (pointRow.getType() == BackupType.INCREMENTAL) {
            // All old users to determine it's should be deleted. DB request.
            final List<UserRow> existRows = getExistUserRows(userRows);

            // This count still includes rows whose status is DELETE. They are filtered out below.
            getSessionFactory().info("Found \"{}\" users!", existRows.size());

            // Remove deleted users to have real deleted list.
            existRows.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE));

            // Filter new users for updating or inserting only. They not in the temp table (last savepoints).
            userRows.removeIf(n -> RowUtils.contains(existRows, n, 12));

            getSessionFactory().info("Different checksum \"{}\" users!", userRows.size());

            // Mark changed rows if they have changes.
            userRows.forEach(n -> {
                if (RowUtils.contains(existRows, n, 10)) {
                    n.setStatus(Status.MODIFY);
                }
            });

            // delete all exist users from last savepoint table.
            userDao.deleteTempLastSavepoint(existRows.stream()
                    .map(UserRow::getId)
                    .collect(Collectors.toList())
            );
        }
        getSessionFactory().info("Save \"{}\" users!", userRows.size());
        // DB request.
        userDao.save(userRows);
        // Processed grows by one per call. Saved grows by the rows actually written, which is zero
        // when the user is unchanged or already stored.
        getSessionFactory().getDetailedUsers().getProcessedCount().incrementAndGet();
        getSessionFactory().getDetailedUsers().getSavedCount().addAndGet(userRows.size());

        // Mark deleted users.
        if (pointRow.getType() == BackupType.INCREMENTAL) {
            // DB request.
            userDao.markDeleted();
        }
    }

    /**
     * Costs one lookup for the savepoint rows plus one more query for each row found.
     */
    private List<UserRow> getExistUserRows(List<UserRow> userRows) {
        // DB request.
        // Find user rows for all users with last savepoint "all user rows".
        final List<UserRow> existRows = getSessionFactory()
                .getDaoFactory()
                .getUserDao()
                .getTempLastSavepoint(userRows
                        .stream()
                        .map(UserRow::getExternalId)
                        .collect(Collectors.toList()));

        return existRows.stream()
                .map(n -> {
                    // DB request.
                    final UserRow userRow = getSessionFactory()
                            .getDaoFactory()
                            .getUserDao()
                            .get(n.getId());
                    // The checksum is recomputed with the same indexes used for the new row, so
                    // both sides compare on equal terms.
                    userRow.setChecksum(RowUtils.checksum(userRow, MIN_USER_CHECKSUM_INDEXES));
                    return userRow;
                }).collect(Collectors.toList());
    }

    private boolean isStoredUser(UserRow userRow) {
        // There aren't stored users in the database, it's no need to check.
        if (getSessionFactory().getRetryingCount().get() == 0) {
            return false;
        }
        UserRow userFilter = new UserRow();
        userFilter.setPointId(userRow.getPointId());
        userFilter.setChecksum(userRow.getChecksum());
        userFilter.setExternalId(userRow.getExternalId());
        // DB request.
        return Objects.nonNull(getSessionFactory().getDaoFactory().getUserDao().get(userFilter));
    }

}
