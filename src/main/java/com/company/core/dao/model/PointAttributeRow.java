/*
 * Describes the table of per-point attributes to the row framework. Each row is a five-column
 * value array read and written through the index constants. The static arrays give each column's
 * name, Java class and JDBC type at the same position. A row ties one AttributeCode and its text
 * value to an object and a point, and PointAttributeDao reads them back by point id.
 */
package com.company.core.dao.model;

import com.company.core.dao.model.data.AttributeCode;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

/**
 * A named value kept with a recovery point for the next run (delta links, sync states, item
 * counts). Numbers are kept as their text.
 */
public class PointAttributeRow extends AbstractRow {

    private static final long serialVersionUID = -4406218874262381730L;

    public static final int ID_INDEX = 0;
    public static final int CODE_INDEX = 1;
    public static final int VALUE_INDEX = 2;
    public static final int OBJECT_ID_INDEX = 3;
    // The module filters on this position with a list of point ids (setColumnValue(4, ids)).
    public static final int POINT_ID_INDEX = 4;

    /**
     * Must match the number of index constants and the length of every per-column array, since it
     * sizes the value array.
     */
    public static final int TOTAL_COLUMN_COUNT = 5;

    public static final String ID_SUFFIX = "PA";
    public static final String TABLE_NAME = "PointAttributes";

    public static final String[] COLUMN_NAMES = new String[] {
            "AttributeId", "Code", "Value", "ObjectId", "PointId" };
    /**
     * Code is declared as the AttributeCode enum but stored as VARCHAR; Value is a String at both
     * levels, so a count of 42 is kept as "42".
     */
    public static final Class<?>[] COLUMN_CLASSES = new Class<?>[] {
            String.class, AttributeCode.class, String.class, String.class, String.class };
    public static final JDBCType[] COLUMN_TYPES = new JDBCType[] {
            JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR };

    public static final int[] PRIMARY_INDEXES = new int[] { ID_INDEX };
    /**
     * Empty: every one of the five columns is listed as not null, so code, value, object id and
     * point id all need a value.
     */
    public static final int[] NULLABLE_INDEXES = new int[] {};
    public static final int[] NOT_NULL_INDEXES = new int[] {
            ID_INDEX, CODE_INDEX, VALUE_INDEX, OBJECT_ID_INDEX, POINT_ID_INDEX };
    /**
     * The point id column carries the POINT_ID index definition; PointAttributeDao.getAll filters
     * on exactly this column to read every attribute of a point.
     */
    public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[] {
            IndexDefinition.INTERNAL_ID, null, null, null, IndexDefinition.POINT_ID };

    public PointAttributeRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    /**
     * Builds a new row on each call, so newInstance hands out independent rows.
     */
    public static PointAttributeRow me() {
        return new PointAttributeRow();
    }

    public AttributeCode getCode() {
        return getGenericColumnValue(CODE_INDEX);
    }

    public void setCode(AttributeCode code) {
        setColumnValue(CODE_INDEX, code);
    }

    /**
     * Numbers come back as their text, so the caller parses them, e.g. "42" for an item count.
     */
    public String getValue() {
        return getGenericColumnValue(VALUE_INDEX);
    }

    public void setValue(String value) {
        setColumnValue(VALUE_INDEX, value);
    }

    public void setObjectId(String objectId) {
        setColumnValue(OBJECT_ID_INDEX, objectId);
    }

    public void setPointId(String pointId) {
        setColumnValue(POINT_ID_INDEX, pointId);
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
    public PointAttributeRow newInstance() {
        return me();
    }

    @Override
    public String getIdSuffix() {
        return ID_SUFFIX;
    }
}
