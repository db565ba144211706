/*
 * Describes one calendar body entry as a row of the OutlookCalendarBodies table: an ID, a calendar
 * ID, a part number and the body text, held by index in an object array with typed accessors.
 * Static per-column arrays supply names, Java classes, JDBC types, and key, null and common-index
 * roles to AbstractRow through the overridden getters. All four columns are NOT NULL.
 */
package com.company.office365.outlook.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

public class CalendarBodyRow extends AbstractRow {

    private static final long serialVersionUID = -6664618863692508377L;
    /**
     * Column positions: the per-column arrays below follow this order. Any new column needs an
     * entry at its index in each one and a larger TOTAL_COLUMN_COUNT.
     */
    public static final int ID_INDEX = 0;
    public static final int CALENDAR_ID_INDEX = 1;
    public static final int PART_INDEX = 2;
    public static final int BODY_INDEX = 3;
    public static final int TOTAL_COLUMN_COUNT = 4;
    public static final int[] COLUMN_INDEXES = new int[]{ID_INDEX, CALENDAR_ID_INDEX, PART_INDEX, BODY_INDEX};
    public static final String ID_SUFFIX = "EB";
    public static final String TABLE_NAME = "OutlookCalendarBodies";
    public static final String ID_COLUMN_NAME = "BodyId";
    public static final String CALENDAR_ID_COLUMN_NAME = "CalendarId";
    public static final String PART_COLUMN_NAME = "Part";
    public static final String BODY_COLUMN_NAME = "Body";
    public static final String[] COLUMN_NAMES = new String[]{ID_COLUMN_NAME, CALENDAR_ID_COLUMN_NAME, PART_COLUMN_NAME, BODY_COLUMN_NAME};
    /**
     * Part is an Integer stored as SMALLINT, which in standard SQL holds -32768 to 32767, so
     * larger part numbers do not fit the column.
     */
    public static final Class<?>[] COLUMN_CLASSES = new Class<?>[]{String.class, String.class, Integer.class, String.class};
    public static final JDBCType[] COLUMN_TYPES = new JDBCType[]{JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.SMALLINT, JDBCType.VARCHAR};
    /**
     * The body ID alone is the primary key, so the shown code puts no uniqueness rule on calendar
     * ID and part together.
     */
    public static final int[] PRIMARY_INDEXES = new int[]{ID_INDEX};
    public static final int[] NULLABLE_INDEXES = new int[]{};
    public static final int[] NOT_NULL_INDEXES = new int[]{ID_INDEX, CALENDAR_ID_INDEX, PART_INDEX, BODY_INDEX};
    /**
     * Column 0 is tagged INTERNAL_ID and column 1 REFERENCE_INTERNAL_ID; part and body have no
     * common role.
     */
    public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[]{IndexDefinition.INTERNAL_ID, IndexDefinition.REFERENCE_INTERNAL_ID, null, null};

    public CalendarBodyRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return (String) getGenericColumnValue(ID_INDEX);
    }

    public void setCalendarId(String calendarId) {
        setColumnValue(CALENDAR_ID_INDEX, calendarId);
    }

    public String getCalendarId() {
        return (String) getGenericColumnValue(CALENDAR_ID_INDEX);
    }

    public void setPart(Integer part) {
        setColumnValue(PART_INDEX, part);
    }

    public Integer getPart() {
        // The cast yields null for an unset part, and unboxing that result into an int would throw
        // NullPointerException.
        return (Integer) getGenericColumnValue(PART_INDEX);
    }

    public void setBody(String body) {
        setColumnValue(BODY_INDEX, body);
    }

    public String getBody() {
        return (String) getGenericColumnValue(BODY_INDEX);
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
    public CalendarBodyRow newInstance() {
        return me();
    }

    @Override
    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static CalendarBodyRow me() {
        return new CalendarBodyRow();
    }

}
