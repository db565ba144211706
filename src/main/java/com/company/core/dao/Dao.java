package com.company.core.dao;

import com.company.core.data.SessionFactory;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.row.Row;

import java.util.List;

/**
 * Row access to one table of the session's repository. A filter row selects by the columns that
 * hold a value (or by the criteria's filter columns): a plain value as "=", a collection as "IN",
 * a Condition as "not", Row.NULL_VALUE as "IS NULL". A DaoCriteria.Builder is a DaoCriteria, so
 * every method taking criteria takes a builder as well.
 */
public interface Dao<T extends Row> {

    /**
     * No masks, no paging: every column, default order.
     */
    DaoCriteria EMPTY_CRITERIA = DaoCriteria.newBuilder().build();

    /**
     * The first matching row, or null.
     */
    T get(T filter);

    T get(T filter, DaoCriteria criteria);

    List<T> getRows(T filter);

    List<T> getRows(T filter, DaoCriteria criteria);

    /**
     * Stores the row under its id, replacing a stored row with the same id.
     */
    void save(T row);

    /**
     * Each row as in save(T): a stored row with the same id is replaced.
     */
    void save(List<T> rows);

    /**
     * @return the number of rows deleted
     */
    int delete(T filter);

    /**
     * Deletes at most the criteria's limit of matching rows, so a caller can delete in pages.
     *
     * @return the number of rows deleted
     */
    int delete(T filter, DaoCriteria criteria);

    /**
     * Sets the criteria's modify columns (by default all but the filter columns) to the row's
     * values in the rows matching the row on the filter columns (by default its primary key).
     *
     * @return the number of rows updated
     */
    int update(T row, DaoCriteria criteria);

    /**
     * {@link #update} for each row.
     *
     * @return the number of rows updated
     */
    int updateTotal(List<T> rows, DaoCriteria criteria);

    /**
     * The session whose repository this DAO reads and writes.
     */
    SessionFactory<?, ?> getSessionFactory();
}
