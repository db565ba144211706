/*
 * Defines the in-memory row for the OutlookContacts table, with 16 columns held in one Object
 * array by position. Parallel static arrays, all indexed by the position constants, give each
 * column's name, Java class, JDBC type, nullability and common index definition. Typed setters and
 * getters move values in and out of single slots through the AbstractRow accessors. The metadata
 * getters hand back the shared arrays, and newInstance and me produce new, empty rows.
 */
package com.company.office365.outlook.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

/**
 * Uses the same layout scheme as other rows, but with its own column order; for example, FolderId
 * is at position 7 and Checksum at position 9, so index constants cannot be reused across row
 * classes.
 */
public class ContactRow extends AbstractRow {

    private static final long serialVersionUID = 4522468379698539487L;
    /**
     * These constants run contiguously from 0 to 15 and must line up with the order of
     * COLUMN_NAMES and each other per-column array.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int CHANGE_KEY_INDEX = 2;
    public static final int DISPLAY_NAME_INDEX = 3;
    public static final int IMMUTABLE_ID_INDEX = 4;
    public static final int CREATED_INDEX = 5;
    public static final int MODIFIED_INDEX = 6;
    public static final int FOLDER_ID_INDEX = 7;
    public static final int POINT_ID_INDEX = 8;
    public static final int CHECKSUM_INDEX = 9;
    public static final int EMAIL_ADDRESS_INDEX = 10;
    public static final int BUSINESS_PHONE_INDEX = 11;
    public static final int CELL_PHONE_INDEX = 12;
    public static final int CAR_PHONE_INDEX = 13;
    public static final int SIZE_INDEX = 14;
    public static final int STATUS_INDEX = 15;
    /**
     * Sizes the value array and must equal the length of every per-column array; it is one more
     * than STATUS_INDEX at 15.
     */
    public static final int TOTAL_COLUMN_COUNT = 16;
    /**
     * Lists every position from 0 to 15 in order.
     */
    public static final int[] COLUMN_INDEXES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    /**
     * Returned by getIdSuffix.
     */
    public static final String ID_SUFFIX = "OC";
    public static final String TABLE_NAME = "OutlookContacts";
    public static final String ID_COLUMN_NAME = "ContactId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalContactId";
    public static final String CHANGE_KEY_COLUMN_NAME = "ChangeKey";
    public static final String DISPLAY_NAME_COLUMN_NAME = "DisplayName";
    public static final String IMMUTABLE_ID_COLUMN_NAME = "ImmutableId";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String MODIFIED_COLUMN_NAME = "Modified";
    public static final String FOLDER_ID_COLUMN_NAME = "FolderId";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String EMAIL_ADDRESS_COLUMN_NAME = "EmailAddress";
    public static final String BUSINESS_PHONE_COLUMN_NAME = "BusinessPhone";
    public static final String CELL_PHONE_COLUMN_NAME = "CellPhone";
    public static final String CAR_PHONE_COLUMN_NAME = "CarPhone";
    public static final String SIZE_COLUMN_NAME = "Size";
    public static final String STATUS_COLUMN_NAME = "Status";
    /**
     * Names are listed in index order, so COLUMN_NAMES[EMAIL_ADDRESS_INDEX] is "EmailAddress" and
     * COLUMN_NAMES[SIZE_INDEX] is "Size".
     */
    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, CHANGE_KEY_COLUMN_NAME,
            DISPLAY_NAME_COLUMN_NAME, IMMUTABLE_ID_COLUMN_NAME, CREATED_COLUMN_NAME, MODIFIED_COLUMN_NAME,
            FOLDER_ID_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, EMAIL_ADDRESS_COLUMN_NAME,
            BUSINESS_PHONE_COLUMN_NAME, CELL_PHONE_COLUMN_NAME, CAR_PHONE_COLUMN_NAME, SIZE_COLUMN_NAME,
            STATUS_COLUMN_NAME};
    /**
     * Holds the Java class of each column in index order. All columns are String apart from the
     * two Timestamps, Size as Long and Status.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, // ContactId - VARCHAR
            String.class, // ExternalContactId - VARCHAR
            String.class, // ChangeKey - VARCHAR
            String.class, // DisplayName - VARCHAR
            String.class, // ImmutableId - VARCHAR
            Timestamp.class, // Created - TIMESTAMP
            Timestamp.class, // Modified - TIMESTAMP
            String.class, // FolderId - VARCHAR
            String.class, // PointId - VARCHAR
            String.class, // Checksum - VARCHAR
            String.class, // EmailAddress - VARCHAR
            String.class, // BusinessPhone - VARCHAR
            String.class, // CellPhone - VARCHAR
            String.class, // CarPhone - VARCHAR
            Long.class, // Size - BIGINT
            Status.class, // Status - CHAR
    };
    /**
     * Holds the JDBC type of each column in index order, and must agree position by position with
     * COLUMN_CLASSES; for example, position 14 is BIGINT for the Long size.
     */
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, // ContactId
            JDBCType.VARCHAR, // ExternalContactId
            JDBCType.VARCHAR, // ChangeKey
            JDBCType.VARCHAR, // DisplayName
            JDBCType.VARCHAR, // ImmutableId
            JDBCType.TIMESTAMP, // Created
            JDBCType.TIMESTAMP, // Modified
            JDBCType.VARCHAR, // FolderId
            JDBCType.VARCHAR, // PointId
            JDBCType.VARCHAR, // Checksum
            JDBCType.VARCHAR, // EmailAddress
            JDBCType.VARCHAR, // BusinessPhone
            JDBCType.VARCHAR, // CellPhone
            JDBCType.VARCHAR, // CarPhone
            JDBCType.BIGINT, // Size
            JDBCType.CHAR, // Status
    };
    /**
     * The key is the single ContactId column at position 0.
     */
    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * It is empty because all 16 positions appear in NOT_NULL_INDEXES.
     */
    public static final int[] NULLABLE_INDEXES = {};
    public static final int[] NOT_NULL_INDEXES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    /**
     * Holds one entry per column in index order, with null where no common index applies. Here
     * REFERENCE_INTERNAL_ID sits at position 7 (FolderId), POINT_ID at 8, CHECKSUM at 9 and STATUS
     * at 15.
     */
    public static final IndexDefinition[] COMMON_INDEXES =
            {IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, null, null, null, null,
                    IndexDefinition.REFERENCE_INTERNAL_ID, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM, null,
                    null, null, null, null, IndexDefinition.STATUS};

    /**
     * Allocates 16 slots, all starting as null, so each getter returns null until its setter runs.
     */
    public ContactRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    public void setId(final String idValue) {
        setColumnValue(ID_INDEX, idValue);
    }

    public String getId() {
        return (String) getGenericColumnValue(ID_INDEX);
    }

    public void setExternalId(final String externalIdValue) {
        setColumnValue(EXTERNAL_ID_INDEX, externalIdValue);
    }

    public String getExternalId() {
        return (String) getGenericColumnValue(EXTERNAL_ID_INDEX);
    }

    public void setChangeKey(final String changeKeyValue) {
        setColumnValue(CHANGE_KEY_INDEX, changeKeyValue);
    }

    public String getChangeKey() {
        return (String) getGenericColumnValue(CHANGE_KEY_INDEX);
    }

    public void setDisplayName(final String displayNameValue) {
        setColumnValue(DISPLAY_NAME_INDEX, displayNameValue);
    }

    public String getDisplayName() {
        return (String) getGenericColumnValue(DISPLAY_NAME_INDEX);
    }

    public void setImmutableId(final String immutableIdValue) {
        setColumnValue(IMMUTABLE_ID_INDEX, immutableIdValue);
    }

    public String getImmutableId() {
        return (String) getGenericColumnValue(IMMUTABLE_ID_INDEX);
    }

    public void setCreated(final Timestamp createdValue) {
        setColumnValue(CREATED_INDEX, createdValue);
    }

    public Timestamp getCreated() {
        return (Timestamp) getGenericColumnValue(CREATED_INDEX);
    }

    public void setModified(final Timestamp modifiedValue) {
        setColumnValue(MODIFIED_INDEX, modifiedValue);
    }

    public Timestamp getModified() {
        return (Timestamp) getGenericColumnValue(MODIFIED_INDEX);
    }

    public void setFolderId(final String folderIdValue) {
        setColumnValue(FOLDER_ID_INDEX, folderIdValue);
    }

    public String getFolderId() {
        return (String) getGenericColumnValue(FOLDER_ID_INDEX);
    }

    public void setPointId(final String pointIdValue) {
        setColumnValue(POINT_ID_INDEX, pointIdValue);
    }

    public String getPointId() {
        return (String) getGenericColumnValue(POINT_ID_INDEX);
    }

    public void setChecksum(final String checksumValue) {
        setColumnValue(CHECKSUM_INDEX, checksumValue);
    }

    public String getChecksum() {
        return (String) getGenericColumnValue(CHECKSUM_INDEX);
    }

    /**
     * Stores the value as given, with no check on its format.
     */
    public void setEmailAddress(final String emailAddressValue) {
        setColumnValue(EMAIL_ADDRESS_INDEX, emailAddressValue);
    }

    public String getEmailAddress() {
        return (String) getGenericColumnValue(EMAIL_ADDRESS_INDEX);
    }

    public void setBusinessPhone(final String businessPhoneValue) {
        setColumnValue(BUSINESS_PHONE_INDEX, businessPhoneValue);
    }

    public String getBusinessPhone() {
        return (String) getGenericColumnValue(BUSINESS_PHONE_INDEX);
    }

    public void setCellPhone(final String cellPhoneValue) {
        setColumnValue(CELL_PHONE_INDEX, cellPhoneValue);
    }

    public String getCellPhone() {
        return (String) getGenericColumnValue(CELL_PHONE_INDEX);
    }

    public void setCarPhone(final String carPhoneValue) {
        setColumnValue(CAR_PHONE_INDEX, carPhoneValue);
    }

    public String getCarPhone() {
        return (String) getGenericColumnValue(CAR_PHONE_INDEX);
    }

    /**
     * A boxed Long lets the size stay null until it is set.
     */
    public void setSize(final Long sizeValue) {
        setColumnValue(SIZE_INDEX, sizeValue);
    }

    public Long getSize() {
        return (Long) getGenericColumnValue(SIZE_INDEX);
    }

    public void setStatus(final Status statusValue) {
        setColumnValue(STATUS_INDEX, statusValue);
    }

    public Status getStatus() {
        return (Status) getGenericColumnValue(STATUS_INDEX);
    }

    /**
     * Returns the shared static array rather than a copy, so changing it would affect every
     * ContactRow.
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

    /**
     * Returns a one-element array holding ID_INDEX.
     */
    @Override
    public int[] getPrimaryIndexes() {
        return PRIMARY_INDEXES;
    }

    public int[] getNullableIndexes() {
        return NULLABLE_INDEXES;
    }

    /**
     * Returns all 16 positions, so every column is declared non-null.
     */
    public int[] getNotNullIndexes() {
        return NOT_NULL_INDEXES;
    }

    public IndexDefinition[] getCommonIndexes() {
        return COMMON_INDEXES;
    }

    /**
     * Delegates to me, so each call gives a new, empty ContactRow.
     */
    @Override
    public ContactRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    /**
     * A static factory that is equivalent to new ContactRow().
     */
    public static ContactRow me() {
        return new ContactRow();
    }

}
