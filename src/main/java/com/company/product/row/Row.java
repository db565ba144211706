package com.company.product.row;

import java.io.Serializable;
import java.sql.JDBCType;

/**
 * One record of a repository table. Values are kept by column position; the metadata methods
 * describe the table, and every per-column array they return is indexed by the same position.
 */
public interface Row extends Serializable {

    /**
     * Marker for "SQL NULL" in a filter column: a column holding it is rendered as "IS NULL"
     * (inside a Condition as "IS NOT NULL"). Compared by identity.
     */
    Object NULL_VALUE = NullValue.INSTANCE;

    /**
     * Value of column 0, the internal id.
     */
    String getId();

    /**
     * Raw value of a column, including {@link #NULL_VALUE}, a Condition or a Collection used as a
     * filter.
     */
    Object getColumnValue(int index);

    /**
     * Value of a column cast to what the caller expects; {@link #NULL_VALUE} reads as null.
     */
    <T> T getGenericColumnValue(int index);

    /**
     * Stores a value without checking it against the column class, since filters put lists and
     * conditions into plain columns.
     */
    void setColumnValue(int index, Object value);

    /**
     * Stores a value into the column that has the given role in {@link #getCommonIndexes()}.
     */
    void setColumnValue(IndexDefinition definition, Object value);

    /**
     * Stores a value into the column of that name in {@link #getColumnNames()}.
     */
    void setColumnValue(String columnName, Object value);

    /**
     * True when the column holds anything, {@link #NULL_VALUE} included.
     */
    boolean hasValue(int index);

    /**
     * Virtual id "TableName:id" for the UI, or null while the row has no id.
     */
    String toVid();

    /**
     * Gives the row a new id of its own. The argument is the caller's session; it is not needed
     * to make the id.
     */
    void generateId(Object sessionFactory);

    /**
     * Every metadata array is indexed by column position. Classes, types, names and common indexes
     * have one entry per column, while the index arrays list positions.
     */
    Class<?>[] getClasses();

    JDBCType[] getColumnTypes();

    String[] getColumnNames();

    String getTableName();

    /**
     * AbstractRow reads the id from column 0, so the primary key must be column 0 alone.
     */
    int[] getPrimaryIndexes();

    int[] getNullableIndexes();

    int[] getNotNullIndexes();

    /**
     * Looked up by setColumnValue(IndexDefinition) to find which position has a role.
     */
    IndexDefinition[] getCommonIndexes();

    /**
     * A fresh row of the same class with every column null.
     */
    Row newInstance();

    /**
     * Two-letter tag appended to generated ids, distinct per table.
     */
    String getIdSuffix();
}
