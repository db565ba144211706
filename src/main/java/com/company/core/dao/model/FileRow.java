package com.company.core.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

/**
 * A blob of the legacy storage formats, kept in the database instead of the blob store: format v1
 * keeps every blob in the shared table of this row, format v2 in a table per recovery point with
 * the same columns. The blob is named by the owning row's file id (its own id when it has none).
 */
public class FileRow extends AbstractRow {

    private static final long serialVersionUID = -1731021391436455094L;

    public static final int ID_INDEX = 0;
    public static final int CONTENT_INDEX = 1;

    public static final int TOTAL_COLUMN_COUNT = 2;

    public static final String ID_SUFFIX = "FL";
    public static final String TABLE_NAME = "Files";

    /**
     * COLUMN_NAMES, COLUMN_CLASSES, COLUMN_TYPES and COMMON_INDEXES are read by position: entry i
     * belongs to the column at index i.
     */
    public static final String[] COLUMN_NAMES = new String[] { "FileId", "Content" };
    public static final Class<?>[] COLUMN_CLASSES = new Class<?>[] { String.class, byte[].class };
    public static final JDBCType[] COLUMN_TYPES = new JDBCType[] { JDBCType.VARCHAR, JDBCType.BLOB };

    public static final int[] PRIMARY_INDEXES = new int[] { ID_INDEX };
    public static final int[] NULLABLE_INDEXES = new int[] {};
    public static final int[] NOT_NULL_INDEXES = new int[] { ID_INDEX, CONTENT_INDEX };
    public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[] {
            IndexDefinition.INTERNAL_ID, null };

    /**
     * One shared instance, unlike me() of the other rows, which makes a new row on each call; no
     * values may be set on it.
     */
    private static final FileRow ME = new FileRow();

    /**
     * Two slots, FileId and Content, and NOT_NULL_INDEXES requires both.
     */
    public FileRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    /**
     * The shared prototype, read for the table's metadata only.
     */
    public static FileRow me() {
        return ME;
    }

    @Override
    public Class<?>[] getClasses() {
        return COLUMN_CLASSES;
    }

    @Override
    public JDBCType[] getColumnTypes() {
        return COLUMN_TYPES;
    }

    @Override
    public String[] getColumnNames() {
        return COLUMN_NAMES;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public int[] getPrimaryIndexes() {
        return PRIMARY_INDEXES;
    }

    @Override
    public int[] getNullableIndexes() {
        return NULLABLE_INDEXES;
    }

    @Override
    public int[] getNotNullIndexes() {
        return NOT_NULL_INDEXES;
    }

    @Override
    public IndexDefinition[] getCommonIndexes() {
        return COMMON_INDEXES;
    }

    @Override
    public FileRow newInstance() {
        // A fresh row rather than ME, so rows built from the prototype hold their own values.
        return new FileRow();
    }

    @Override
    public String getIdSuffix() {
        return ID_SUFFIX;
    }
}
