package com.company.core.util;

import com.company.core.BlobCleanup;
import com.company.core.dao.AbstractDao;
import com.company.core.dao.Dao;
import com.company.core.dao.FileDao;
import com.company.core.dao.SystemDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Retention: a deleted point hands its rows to the next point (its incremental child), which
 * then keeps one version of each item.
 * <p>
 * All rows of the deleted point move, and then every version that a newer version in the same
 * point hides is removed, with its blobs. A deletion row is removed too once no other point of
 * the chain has a version of the item for it to hide.
 */
public final class RetentionUtil {

    // Rows moved or removed per statement.
    private static final int BATCH_SIZE = 1000;

    private RetentionUtil() {
    }

    /**
     * Moves every row of the point being deleted into the next point.
     */
    public static <S extends SessionFactory<?, ?>, R extends Row> void moveItems(S sessionFactory, PointRow fromPointRow,
                                                                                  PointRow toPointRow, Class<R> rowClass,
                                                                                  int idIndex, int pointIdIndex) {
        R prototype = newRow(rowClass);
        String table = quote(prototype.getTableName());
        String id = quote(prototype.getColumnNames()[idIndex]);
        String pointId = quote(prototype.getColumnNames()[pointIdIndex]);
        SystemDao systemDao = sessionFactory.getDaoFactory().getSystemDao();
        MapSqlParameterSource params = new MapSqlParameterSource("FromPointId", fromPointRow.getId())
                .addValue("ToPointId", toPointRow.getId());
        int moved = 0;
        List<String> ids;
        // The loop ends only when no row of the from point is left. Each update takes its batch
        // out of the query's reach, so the query always reads from the start and needs no offset.
        while (!(ids = systemDao.queryList("SELECT " + id + " FROM " + table + " WHERE " + pointId + " = :FromPointId ORDER BY "
                + id + " FETCH FIRST " + BATCH_SIZE + " ROWS ONLY", params, String.class)).isEmpty()) {
            // Each batch gets a new parameter source, so one batch's Ids never stay in the shared
            // params.
            moved += systemDao.update("UPDATE " + table + " SET " + pointId + " = :ToPointId WHERE " + id + " IN (:Ids)",
                    new MapSqlParameterSource(params.getValues()).addValue("Ids", ids));
        }
        // The count is the sum of what the updates report, not of the ids read.
        sessionFactory.info("Moved {} rows of {} from point {} to point {}", moved, prototype.getTableName(),
                fromPointRow.getId(), toPointRow.getId());
    }

    /**
     * Keeps the newest row of each item (external id) in the point.
     */
    public static <S extends SessionFactory<?, ?>, R extends Row> void cleanupDuplicatedRows(S sessionFactory, PointRow toPointRow,
                                                                                              Dao<R> dao, Class<R> rowClass,
                                                                                              int idIndex, int pointIdIndex,
                                                                                              int statusIndex) {
        R prototype = newRow(rowClass);
        cleanup(sessionFactory, toPointRow, dao, rowClass, idIndex, pointIdIndex, statusIndex,
                new int[]{AbstractDao.requireIndex(prototype, IndexDefinition.EXTERNAL_ID)});
    }

    /**
     * Keeps the newest row of each item in each folder of the point: a message moved between
     * folders has a row in the new folder and a deletion row in the old one, and both stay.
     */
    public static <S extends SessionFactory<?, ?>, R extends Row> void cleanupDuplicatedOutlookRows(S sessionFactory,
                                                                                                     PointRow toPointRow,
                                                                                                     Dao<R> dao, Class<R> rowClass) {
        R prototype = newRow(rowClass);
        cleanup(sessionFactory, toPointRow, dao, rowClass, prototype.getPrimaryIndexes()[0],
                AbstractDao.requireIndex(prototype, IndexDefinition.POINT_ID),
                AbstractDao.requireIndex(prototype, IndexDefinition.STATUS),
                new int[]{AbstractDao.requireIndex(prototype, IndexDefinition.EXTERNAL_ID),
                        AbstractDao.requireIndex(prototype, IndexDefinition.REFERENCE_INTERNAL_ID)});
    }

    private static <S extends SessionFactory<?, ?>, R extends Row> void cleanup(S sessionFactory, PointRow toPointRow, Dao<R> dao,
                                                                                 Class<R> rowClass, int idIndex, int pointIdIndex,
                                                                                 int statusIndex, int[] itemIndexes) {
        // Only the names and the status value are taken from this row; it is never stored.
        R prototype = newRow(rowClass);
        String[] names = prototype.getColumnNames();
        String table = quote(prototype.getTableName());
        String id = quote(names[idIndex]);
        String pointId = quote(names[pointIdIndex]);
        StringJoiner item = new StringJoiner(", ");
        StringJoiner sameItem = new StringJoiner(" AND ");
        // Two indexes give the group list "a", "b" and the match o."a" = t."a" AND o."b" = t."b".
        // The match compares older rows (o) with rows of this point (t).
        for (int index : itemIndexes) {
            item.add(quote(names[index]));
            sameItem.add("o." + quote(names[index]) + " = t." + quote(names[index]));
        }
        SystemDao systemDao = sessionFactory.getDaoFactory().getSystemDao();

        // The chain may include the point itself; only other points count as older.
        List<String> olderPointIds = new ArrayList<>(sessionFactory.getDaoFactory().getPointDao().getAllParentIds(toPointRow.getId()));
        olderPointIds.remove(toPointRow.getId());
        // The deletion status is put through RowUtils so the parameter has the same SQL form as
        // stored rows.
        prototype.setColumnValue(statusIndex, Status.DELETE);
        MapSqlParameterSource params = new MapSqlParameterSource("PointId", toPointRow.getId())
                .addValue("Status", RowUtils.mapSqlParameters(prototype).getValue(names[statusIndex]))
                .addValue("OlderPointIds", olderPointIds);

        // An older version may be a deletion row as well; each row is removed once.
        Set<String> hidden = new LinkedHashSet<>(systemDao.queryList("SELECT " + id + " FROM " + table + " WHERE " + pointId
                + " = :PointId AND " + id + " NOT IN (SELECT MAX(" + id + ") FROM " + table + " WHERE " + pointId
                + " = :PointId GROUP BY " + item + ")", params, String.class));
        // With no older point a deletion row has nothing to hide, so every deletion row of the
        // point goes. The clause is left out rather than sent with an empty list.
        String hidesNothing = olderPointIds.isEmpty() ? "" : " AND NOT EXISTS (SELECT 1 FROM " + table + " o WHERE o." + pointId
                + " IN (:OlderPointIds) AND " + sameItem + ")";
        // Deletion rows are matched on the same item columns as the grouping. In folder mode, a
        // deletion row stays while an older point still has that message in that folder.
        hidden.addAll(systemDao.queryList("SELECT t." + id + " FROM " + table + " t WHERE t." + pointId + " = :PointId AND t."
                + quote(names[statusIndex]) + " = :Status" + hidesNothing, params, String.class));

        // The list keeps the set's order: hidden versions first, then deletion rows.
        List<String> ids = new ArrayList<>(hidden);
        FileDao fileDao = sessionFactory.getDaoFactory().getFileDao();
        int removed = 0;
        // For example, 2500 ids give batches 0–999, 1000–1999 and 2000–2499.
        for (int start = 0; start < ids.size(); start += BATCH_SIZE) {
            List<String> batch = ids.subList(start, Math.min(ids.size(), start + BATCH_SIZE));
            List<R> rows = new ArrayList<>();
            for (String rowId : batch) {
                // These rows carry only the id; all other columns stay empty.
                R row = newRow(rowClass);
                row.setColumnValue(idIndex, rowId);
                rows.add(row);
            }
            // The blobs of a removed version are its own (named by its id), nothing else uses them.
            for (String blobFileName : BlobCleanup.getBlobFileNames(rowClass)) {
                for (BlobPrefix prefix : BlobPrefix.values()) {
                    // Only blob file names equal to a prefix plus "content.blob" are deleted, once
                    // for each prefix that matches.
                    if (Objects.equals(prefix.getPrefix() + "content.blob", blobFileName)) {
                        fileDao.delete(rows, toPointRow, prefix);
                    }
                }
            }
            R filter = newRow(rowClass);
            // The id column holds the whole batch as a copy, since batch is a view of ids.
            filter.setColumnValue(idIndex, new ArrayList<>(batch));
            removed += dao.delete(filter);
        }
        sessionFactory.info("Removed {} hidden rows of {} from point {}", removed, prototype.getTableName(), toPointRow.getId());
    }

    /**
     * The row class needs a no-argument constructor. Any reflection failure becomes a
     * CommonException naming the class.
     */
    private static <R extends Row> R newRow(Class<R> rowClass) {
        try {
            return rowClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw CommonException.build(ex, "Cannot create an empty %s", rowClass.getName());
        }
    }

    /**
     * Double quotes make the database take the name as written, case included.
     */
    private static String quote(String identifier) {
        return '"' + identifier + '"';
    }
}
