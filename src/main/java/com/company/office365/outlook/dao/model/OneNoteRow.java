/*
 * Defines the row model for the Office365OneNotes table with eleven columns, including a type, a
 * group id, a user id and a nullable parent id. A column index selects both the slot in the value
 * array handed to AbstractRow and the entry in the static arrays of names, Java classes, JDBC
 * types and index definitions, which therefore share one order. Typed accessors read and write
 * single slots, and the metadata getters expose the shared arrays to generic row code.
 */
package com.company.office365.outlook.dao.model;

import com.company.core.dao.model.data.OneNoteType;
import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

public class OneNoteRow extends AbstractRow {

    private static final long serialVersionUID = 4524023539317290179L;

    /**
     * Indexes 0 to 10 run without gaps. Every parallel array must keep this order, and
     * TOTAL_COLUMN_COUNT must stay at 10 + 1 = 11.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int DISPLAY_NAME_INDEX = 2;
    public static final int MODIFIED_INDEX = 3;
    public static final int TYPE_INDEX = 4;
    public static final int GROUP_ID_INDEX = 5;
    public static final int USER_ID_INDEX = 6;
    public static final int POINT_ID_INDEX = 7;
    public static final int PARENT_ID_INDEX = 8;
    public static final int CHECKSUM_INDEX = 9;
    public static final int STATUS_INDEX = 10;

    public static final int TOTAL_COLUMN_COUNT = 11;
    public static final int[] COLUMN_INDEXES = new int[] {
            ID_INDEX, EXTERNAL_ID_INDEX, DISPLAY_NAME_INDEX, MODIFIED_INDEX, TYPE_INDEX,
            GROUP_ID_INDEX, USER_ID_INDEX, POINT_ID_INDEX, PARENT_ID_INDEX, CHECKSUM_INDEX,
            STATUS_INDEX };

    public static final String ID_SUFFIX = "ON";

    public static final String TABLE_NAME = "Office365OneNotes";
    public static final String ID_COLUMN_NAME = "OneNoteId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalOneNoteId";
    public static final String DISPLAY_NAME_COLUMN_NAME = "DisplayName";
    public static final String MODIFIED_COLUMN_NAME = "Modified";
    public static final String TYPE_COLUMN_NAME = "Type";
    public static final String GROUP_ID_COLUMN_NAME = "GroupId";
    public static final String USER_ID_COLUMN_NAME = "UserId";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    /**
     * The parent id is stored under "ParentOneNoteId", the only column whose name does not follow
     * its constant's name directly.
     */
    public static final String PARENT_ID_COLUMN_NAME = "ParentOneNoteId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";

    public static final String[] COLUMN_NAMES = new String[] {
            ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, DISPLAY_NAME_COLUMN_NAME, MODIFIED_COLUMN_NAME,
            TYPE_COLUMN_NAME, GROUP_ID_COLUMN_NAME, USER_ID_COLUMN_NAME, POINT_ID_COLUMN_NAME,
            PARENT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME };
    /**
     * Index 4 holds a OneNoteType and index 10 holds a Status, and both are declared CHAR in
     * COLUMN_TYPES. All other non-timestamp columns are String and VARCHAR.
     */
    public static final Class<?>[] COLUMN_CLASSES = new Class<?>[] {
            String.class, String.class, String.class, Timestamp.class, OneNoteType.class,
            String.class, String.class, String.class, String.class, String.class, Status.class };
    public static final JDBCType[] COLUMN_TYPES = new JDBCType[] {
            JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.CHAR,
            JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR,
            JDBCType.CHAR };

    public static final int[] PRIMARY_INDEXES = new int[] { ID_INDEX };
    /**
     * Only the parent id, index 8, may be null. NOT_NULL_INDEXES lists the other ten indexes and
     * skips 8, so the two arrays together cover all eleven columns exactly once.
     */
    public static final int[] NULLABLE_INDEXES = new int[] { PARENT_ID_INDEX };
    public static final int[] NOT_NULL_INDEXES = new int[] {
            ID_INDEX, EXTERNAL_ID_INDEX, DISPLAY_NAME_INDEX, MODIFIED_INDEX, TYPE_INDEX,
            GROUP_ID_INDEX, USER_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX };
    /**
     * One entry per column, with null where a column has none. Counting through: 0 is INTERNAL_ID,
     * 1 is EXTERNAL_ID, 7 is POINT_ID, 9 is CHECKSUM and 10 is STATUS. Group, user and parent ids
     * have no definition.
     */
    public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[] {
            IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, null, null, null, null,
            IndexDefinition.POINT_ID, null, IndexDefinition.CHECKSUM, IndexDefinition.STATUS };

    /**
     * Eleven null slots. Getters return null until set, including getParentId, which may
     * legitimately stay null.
     */
    public OneNoteRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return getGenericColumnValue(ID_INDEX);
    }

    public void setExternalId(String externalId) {
        setColumnValue(EXTERNAL_ID_INDEX, externalId);
    }

    public String getExternalId() {
        return getGenericColumnValue(EXTERNAL_ID_INDEX);
    }

    public void setDisplayName(String displayName) {
        setColumnValue(DISPLAY_NAME_INDEX, displayName);
    }

    public String getDisplayName() {
        return getGenericColumnValue(DISPLAY_NAME_INDEX);
    }

    public void setModified(Timestamp modified) {
        setColumnValue(MODIFIED_INDEX, modified);
    }

    public Timestamp getModified() {
        return getGenericColumnValue(MODIFIED_INDEX);
    }

    /**
     * Stores the OneNoteType object itself, although COLUMN_TYPES declares this column CHAR.
     */
    public void setType(OneNoteType type) {
        setColumnValue(TYPE_INDEX, type);
    }

    public OneNoteType getType() {
        return getGenericColumnValue(TYPE_INDEX);
    }

    public void setGroupId(String groupId) {
        setColumnValue(GROUP_ID_INDEX, groupId);
    }

    public String getGroupId() {
        return getGenericColumnValue(GROUP_ID_INDEX);
    }

    public void setUserId(String userId) {
        setColumnValue(USER_ID_INDEX, userId);
    }

    public String getUserId() {
        return getGenericColumnValue(USER_ID_INDEX);
    }

    public void setPointId(String pointId) {
        setColumnValue(POINT_ID_INDEX, pointId);
    }

    public String getPointId() {
        return getGenericColumnValue(POINT_ID_INDEX);
    }

    /**
     * Null is a valid value here, since index 8 is the one nullable column.
     */
    public void setParentId(String parentId) {
        setColumnValue(PARENT_ID_INDEX, parentId);
    }

    public String getParentId() {
        return getGenericColumnValue(PARENT_ID_INDEX);
    }

    public void setChecksum(String checksum) {
        setColumnValue(CHECKSUM_INDEX, checksum);
    }

    public String getChecksum() {
        return getGenericColumnValue(CHECKSUM_INDEX);
    }

    public void setStatus(Status status) {
        setColumnValue(STATUS_INDEX, status);
    }

    public Status getStatus() {
        return getGenericColumnValue(STATUS_INDEX);
    }

    /**
     * Returns the shared static array, not a copy, so a change to it is seen by every OneNoteRow.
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

    /**
     * Contains only PARENT_ID_INDEX, that is {8}.
     */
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
     * Returns a new, empty row from me(). Nothing is copied from this instance.
     */
    @Override
    public OneNoteRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static OneNoteRow me() {
        return new OneNoteRow();
    }

}
