package com.company.core.dao;

import com.company.core.dao.model.PointRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.row.Row;

import java.util.List;

/**
 * The "temp last savepoint" of an incremental backup: for the point being written, the newest
 * version of every item visible from it (its own rows and its parents'), narrowed by a filter
 * row. The backup takes out the items it finds again ({@link #deleteTempLastSavepoint}); what is
 * left ({@link #getDeleted}) is gone from the source and is saved again as deleted.
 * <p>
 * The set is a temporary table named after the table with a leading underscore
 * ("_OutlookMessages"), private to the session, so the module's own SQL can narrow it too.
 */
public interface IncrementalBackupDao<T extends Row> {

    /**
     * Fills the set for the point: what was there before is dropped. Called through
     * RepositoryUtil.preparePreviousBackups.
     *
     * @param criteria its filter columns select the filter row's columns to filter on; null for
     *                 the columns holding a value
     */
    void prepareTempLastSavepoint(PointRow point, T filter, DaoCriteria criteria);

    /**
     * Rows of the set with these external ids, DELETE rows included.
     */
    List<T> getTempLastSavepoint(List<String> externalIds);

    /**
     * Takes the rows with these internal ids out of the set.
     *
     * @return the number of rows taken out
     */
    int deleteTempLastSavepoint(List<String> ids);

    /**
     * The next batch of rows left in the set that are not DELETE rows already; empty when none is
     * left. The caller takes each batch out of the set before asking for the next.
     */
    List<T> getDeleted();

    /**
     * Stores the rows as they are.
     *
     * @return the number of rows stored
     */
    int saveTotal(List<T> rows);

    /**
     * Saves every row left in the set as a DELETE row of the set's point and empties the set.
     */
    void markDeleted();

    /**
     * The newest version of every item across the point and its parents, DELETE rows included,
     * read with the criteria (paging, order) by their ids.
     */
    List<T> getRecursiveFull(PointRow point, DaoCriteria criteria);
}
