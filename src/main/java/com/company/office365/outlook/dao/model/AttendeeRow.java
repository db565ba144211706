/*
 * Describes one calendar attendee as a row of the OutlookAttendees table: five columns held by
 * index in an object array, with typed getters and setters over it. The static arrays give, per
 * column index, the name, Java class, JDBC type, and key, null and common-index roles. The
 * overridden get methods hand these to AbstractRow. newInstance and me both produce a fresh empty
 * row.
 */
package com.company.office365.outlook.dao.model;

import com.company.office365.outlook.dao.model.data.AttendeeType;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

public class AttendeeRow extends AbstractRow {

    private static final long serialVersionUID = 1301685709707722897L;
    /**
     * Column positions: each static per-column array below has one entry per column in this order.
     * Adding a column means extending every array at the same position and raising
     * TOTAL_COLUMN_COUNT.
     */
    public static final int ID_INDEX = 0;
    public static final int CALENDAR_ID_INDEX = 1;
    public static final int TYPE_INDEX = 2;
    public static final int NAME_INDEX = 3;
    public static final int ADDRESS_INDEX = 4;
    public static final int TOTAL_COLUMN_COUNT = 5;
    public static final int[] COLUMN_INDEXES = new int[]{ID_INDEX, CALENDAR_ID_INDEX, TYPE_INDEX, NAME_INDEX, ADDRESS_INDEX};
    public static final String ID_SUFFIX = "EA";
    public static final String TABLE_NAME = "OutlookAttendees";
    public static final String ID_COLUMN_NAME = "AttendeeId";
    public static final String CALENDAR_ID_COLUMN_NAME = "CalendarId";
    public static final String TYPE_COLUMN_NAME = "Type";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String ADDRESS_COLUMN_NAME = "Address";
    public static final String[] COLUMN_NAMES = new String[]{ID_COLUMN_NAME, CALENDAR_ID_COLUMN_NAME, TYPE_COLUMN_NAME, NAME_COLUMN_NAME, ADDRESS_COLUMN_NAME};
    /**
     * Type is held as an AttendeeType object but stored as CHAR.
     */
    public static final Class<?>[] COLUMN_CLASSES = new Class<?>[]{String.class, String.class, AttendeeType.class, String.class, String.class};
    public static final JDBCType[] COLUMN_TYPES = new JDBCType[]{JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR, JDBCType.VARCHAR, JDBCType.VARCHAR};
    public static final int[] PRIMARY_INDEXES = new int[]{ID_INDEX};
    /**
     * No column is nullable; all five are listed as NOT NULL.
     */
    public static final int[] NULLABLE_INDEXES = new int[]{};
    public static final int[] NOT_NULL_INDEXES = new int[]{ID_INDEX, CALENDAR_ID_INDEX, TYPE_INDEX, NAME_INDEX, ADDRESS_INDEX};
    /**
     * Column 0 is marked INTERNAL_ID and column 1 REFERENCE_INTERNAL_ID; null entries mark columns
     * with no common role.
     */
    public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[]{IndexDefinition.INTERNAL_ID, IndexDefinition.REFERENCE_INTERNAL_ID, null, null, null};

    public AttendeeRow() {
        // Every column starts as null until a setter or setColumnValue fills it.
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

    public void setType(AttendeeType type) {
        setColumnValue(TYPE_INDEX, type);
    }

    public AttendeeType getType() {
        // The cast fails with ClassCastException if something other than an AttendeeType was
        // stored at this index through setColumnValue.
        return (AttendeeType) getGenericColumnValue(TYPE_INDEX);
    }

    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }

    public String getName() {
        return (String) getGenericColumnValue(NAME_INDEX);
    }

    public void setAddress(String address) {
        setColumnValue(ADDRESS_INDEX, address);
    }

    public String getAddress() {
        return (String) getGenericColumnValue(ADDRESS_INDEX);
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
    public AttendeeRow newInstance() {
        // Delegates to me, so both return a new, empty AttendeeRow.
        return me();
    }

    @Override
    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static AttendeeRow me() {
        return new AttendeeRow();
    }

}
