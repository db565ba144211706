/*
 * Describes the table of backed-up objects to the row framework. Each row holds a fixed value
 * array of three columns, and static arrays give each column's name, Java class and JDBC type by
 * the same position. The setters write into that array through the index constants, and the
 * overridden getters hand out the shared static metadata.
 */
package com.company.core.dao.model;

import com.company.core.dao.model.data.BackupObjectType;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

/**
 * The backed-up object (a mailbox) that owns recovery points; PointRow.ObjectId names it.
 */
public class ObjectRow extends AbstractRow {

    private static final long serialVersionUID = 2206914713934526687L;

    public static final int ID_INDEX = 0;
    public static final int NAME_INDEX = 1;
    public static final int TYPE_INDEX = 2;

    /**
     * Sizes the value array the constructor passes up, so it must equal the number of index
     * constants above and the length of every per-column array below.
     */
    public static final int TOTAL_COLUMN_COUNT = 3;

    public static final String ID_SUFFIX = "BO";
    public static final String TABLE_NAME = "Objects";

    public static final String[] COLUMN_NAMES = new String[] { "ObjectId", "Name", "Type" };
    /**
     * The Type column's Java class is the BackupObjectType enum while its JDBC type is VARCHAR, so
     * the enum is declared as a text column.
     */
    public static final Class<?>[] COLUMN_CLASSES = new Class<?>[] {
            String.class, String.class, BackupObjectType.class };
    public static final JDBCType[] COLUMN_TYPES = new JDBCType[] {
            JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR };

    public static final int[] PRIMARY_INDEXES = new int[] { ID_INDEX };
    /**
     * Empty because all three columns are listed in NOT_NULL_INDEXES.
     */
    public static final int[] NULLABLE_INDEXES = new int[] {};
    public static final int[] NOT_NULL_INDEXES = new int[] { ID_INDEX, NAME_INDEX, TYPE_INDEX };
    /**
     * One entry per column; only the id column carries an index definition.
     */
    public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[] {
            IndexDefinition.INTERNAL_ID, null, null };

    public ObjectRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    /**
     * Unlike FileRow.me, which returns one shared prototype, each call builds a new row, so the
     * caller may fill it; newInstance depends on this.
     */
    public static ObjectRow me() {
        return new ObjectRow();
    }

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    /**
     * The mailbox the object stands for (its user GUID in the request).
     */
    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }

    public void setType(BackupObjectType type) {
        setColumnValue(TYPE_INDEX, type);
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
    public ObjectRow newInstance() {
        return me();
    }

    @Override
    public String getIdSuffix() {
        return ID_SUFFIX;
    }
}
