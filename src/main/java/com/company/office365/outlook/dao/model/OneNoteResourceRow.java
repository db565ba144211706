/*
 * Defines the row model for the Office365OneNoteResources table with four columns: id, node, size
 * and the id of a OneNote entry. Each column index selects a slot in the value array given to
 * AbstractRow and the matching entry in the static name, class, type and index-definition arrays,
 * and the accessors read and write those slots.
 */
package com.company.office365.outlook.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

public class OneNoteResourceRow extends AbstractRow {

    private static final long serialVersionUID = -3199161409848986993L;

    /**
     * Indexes 0 to 3 must match the order of every parallel array below and stay below
     * TOTAL_COLUMN_COUNT.
     */
    public static final int ID_INDEX = 0;
    public static final int NODE_INDEX = 1;
    public static final int SIZE_INDEX = 2;
    public static final int ONE_NOTE_ID_INDEX = 3;

    public static final int TOTAL_COLUMN_COUNT = 4;
    public static final int[] COLUMN_INDEXES = new int[] {
            ID_INDEX, NODE_INDEX, SIZE_INDEX, ONE_NOTE_ID_INDEX };

    public static final String ID_SUFFIX = "OR";

    public static final String TABLE_NAME = "Office365OneNoteResources";
    public static final String ID_COLUMN_NAME = "OneNoteResourceId";
    public static final String NODE_COLUMN_NAME = "Node";
    public static final String SIZE_COLUMN_NAME = "Size";
    /**
     * Same column name as OneNoteRow's primary-key column, "OneNoteId".
     */
    public static final String ONE_NOTE_ID_COLUMN_NAME = "OneNoteId";

    public static final String[] COLUMN_NAMES = new String[] {
            ID_COLUMN_NAME, NODE_COLUMN_NAME, SIZE_COLUMN_NAME, ONE_NOTE_ID_COLUMN_NAME };
    public static final Class<?>[] COLUMN_CLASSES = new Class<?>[] {
            String.class, String.class, Long.class, String.class };
    public static final JDBCType[] COLUMN_TYPES = new JDBCType[] {
            JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BIGINT, JDBCType.VARCHAR };

    /**
     * The primary key is index 0. No column is nullable, and all four are declared not null.
     */
    public static final int[] PRIMARY_INDEXES = new int[] { ID_INDEX };
    public static final int[] NULLABLE_INDEXES = new int[] {};
    public static final int[] NOT_NULL_INDEXES = new int[] {
            ID_INDEX, NODE_INDEX, SIZE_INDEX, ONE_NOTE_ID_INDEX };
    /**
     * Only the id column at index 0 gets a definition, INTERNAL_ID. The other three entries are
     * null.
     */
    public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[] {
            IndexDefinition.INTERNAL_ID, null, null, null };

    /**
     * Four empty slots, so each getter returns null until its setter runs.
     */
    public OneNoteResourceRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return getGenericColumnValue(ID_INDEX);
    }

    public void setNode(String node) {
        setColumnValue(NODE_INDEX, node);
    }

    public String getNode() {
        return getGenericColumnValue(NODE_INDEX);
    }

    /**
     * Boxed Long, matched with BIGINT in COLUMN_TYPES. An unset size reads back as null.
     */
    public void setSize(Long size) {
        setColumnValue(SIZE_INDEX, size);
    }

    public Long getSize() {
        return getGenericColumnValue(SIZE_INDEX);
    }

    public void setOneNoteId(String oneNoteId) {
        setColumnValue(ONE_NOTE_ID_INDEX, oneNoteId);
    }

    public String getOneNoteId() {
        return getGenericColumnValue(ONE_NOTE_ID_INDEX);
    }

    /**
     * Returns the shared static array, not a copy.
     */
    public Class<?>[] getClasses() {
        return COLUMN_CLASSES;
    }

    public JDBCType[] getColumnTypes() {
        return COLUMN_TYPES;
    }

    public String[] getColumnNames() {
        return COLUMN_NAMES;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public int[] getPrimaryIndexes() {
        return PRIMARY_INDEXES;
    }

    public int[] getNullableIndexes() {
        return NULLABLE_INDEXES;
    }

    public int[] getNotNullIndexes() {
        return NOT_NULL_INDEXES;
    }

    public IndexDefinition[] getCommonIndexes() {
        return COMMON_INDEXES;
    }

    /**
     * Creates an empty row through me(). Nothing is copied from this one.
     */
    @Override
    public OneNoteResourceRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static OneNoteResourceRow me() {
        return new OneNoteResourceRow();
    }

}
