/*
 * Defines the in-memory row for the OutlookCalendars table, with 21 columns held in one Object
 * array by position. A set of parallel static arrays, all indexed by the same position constants,
 * describes each column: its name, Java class, JDBC type, nullability and common index definition.
 * Typed setters and getters read and write single positions through the AbstractRow column
 * accessors. The metadata getters return those shared arrays, and newInstance and me both produce
 * a fresh, empty row. Any column added or moved must be changed in every array at the same
 * position.
 */
package com.company.office365.outlook.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.office365.outlook.gate.model.item.Importance;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;
import java.util.Objects;

/**
 * Every value lives at a fixed slot in the array passed to the superclass, so a getter's cast only
 * succeeds if the matching setter, or whatever fills the row, stored a value of that column's
 * class at that slot.
 */
public class CalendarRow extends AbstractRow {

    private static final long serialVersionUID = 1308805505553982609L;
    /**
     * Each position constant selects the same slot in the value array and in each metadata array
     * below, so the numbers must stay contiguous from 0 and match the order of COLUMN_NAMES.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int CHANGE_KEY_INDEX = 2;
    public static final int FOLDER_ID_INDEX = 3;
    public static final int CREATED_INDEX = 4;
    public static final int MODIFIED_INDEX = 5;
    public static final int START_INDEX = 6;
    public static final int END_INDEX = 7;
    public static final int POINT_ID_INDEX = 8;
    public static final int SUBJECT_INDEX = 9;
    public static final int IMMUTABLE_ID_INDEX = 10;
    public static final int LOCATION_INDEX = 11;
    public static final int ORGANIZER_INDEX = 12;
    public static final int CATEGORIES_INDEX = 13;
    public static final int HAS_ATTACHMENT_INDEX = 14;
    public static final int REMINDER_INDEX = 15;
    public static final int IMPORTANCE_INDEX = 16;
    public static final int DRAFT_INDEX = 17;
    public static final int CHECKSUM_INDEX = 18;
    public static final int SIZE_INDEX = 19;
    public static final int STATUS_INDEX = 20;
    /**
     * Sizes the value array built in the constructor, and must equal the length of every
     * per-column array; it is one more than the highest index, STATUS_INDEX at 20.
     */
    public static final int TOTAL_COLUMN_COUNT = 21;
    /**
     * Lists every position from 0 to TOTAL_COLUMN_COUNT - 1 in order, so it needs a new entry
     * whenever a column is added.
     */
    public static final int[] COLUMN_INDEXES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
            20};
    /**
     * Returned by getIdSuffix.
     */
    public static final String ID_SUFFIX = "OE";
    public static final String TABLE_NAME = "OutlookCalendars";
    public static final String ID_COLUMN_NAME = "CalendarId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalCalendarId";
    public static final String CHANGE_KEY_COLUMN_NAME = "ChangeKey";
    public static final String FOLDER_ID_COLUMN_NAME = "FolderId";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String MODIFIED_COLUMN_NAME = "Modified";
    public static final String START_COLUMN_NAME = "Start";
    public static final String END_COLUMN_NAME = "End";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String SUBJECT_COLUMN_NAME = "Subject";
    public static final String IMMUTABLE_ID_COLUMN_NAME = "ImmutableId";
    public static final String LOCATION_COLUMN_NAME = "Location";
    public static final String ORGANIZER_COLUMN_NAME = "Organizer";
    public static final String CATEGORIES_COLUMN_NAME = "Categories";
    public static final String HAS_ATTACHMENT_COLUMN_NAME = "HasAttachment";
    public static final String REMINDER_COLUMN_NAME = "Reminder";
    public static final String IMPORTANCE_COLUMN_NAME = "Importance";
    public static final String DRAFT_COLUMN_NAME = "Draft";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String SIZE_COLUMN_NAME = "Size";
    public static final String STATUS_COLUMN_NAME = "Status";
    /**
     * Names are given in index order, so COLUMN_NAMES[START_INDEX] is "Start" and
     * COLUMN_NAMES[STATUS_INDEX] is "Status".
     */
    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, CHANGE_KEY_COLUMN_NAME,
            FOLDER_ID_COLUMN_NAME, CREATED_COLUMN_NAME, MODIFIED_COLUMN_NAME, START_COLUMN_NAME, END_COLUMN_NAME,
            POINT_ID_COLUMN_NAME, SUBJECT_COLUMN_NAME, IMMUTABLE_ID_COLUMN_NAME, LOCATION_COLUMN_NAME,
            ORGANIZER_COLUMN_NAME, CATEGORIES_COLUMN_NAME, HAS_ATTACHMENT_COLUMN_NAME, REMINDER_COLUMN_NAME,
            IMPORTANCE_COLUMN_NAME, DRAFT_COLUMN_NAME, CHECKSUM_COLUMN_NAME, SIZE_COLUMN_NAME, STATUS_COLUMN_NAME};
    /**
     * Holds the Java class of each column in index order; the trailing comments give the matching
     * SQL type, which must agree with the entry at the same position in COLUMN_TYPES.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, // CalendarId - VARCHAR
            String.class, // ExternalCalendarId - VARCHAR
            String.class, // ChangeKey - VARCHAR
            String.class, // FolderId - VARCHAR
            Timestamp.class, // Created - TIMESTAMP
            Timestamp.class, // Modified - TIMESTAMP
            Timestamp.class, // Start - TIMESTAMP
            Timestamp.class, // End - TIMESTAMP
            String.class, // PointId - VARCHAR
            String.class, // Subject - VARCHAR
            String.class, // ImmutableId - VARCHAR
            String.class, // Location - VARCHAR
            String.class, // Organizer - VARCHAR
            String.class, // Categories - VARCHAR
            boolean.class, // HasAttachment - BOOLEAN
            boolean.class, // Reminder - BOOLEAN
            Importance.class, // Importance - VARCHAR
            boolean.class, // Draft - BOOLEAN
            String.class, // Checksum - VARCHAR
            Long.class, // Size - BIGINT
            Status.class, // Status - CHAR
    };
    /**
     * Holds the JDBC type of each column in index order; for example, position 19 (Size) is
     * BIGINT, matching Long in COLUMN_CLASSES, and position 16 (Importance) is stored as VARCHAR.
     */
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, // CalendarId
            JDBCType.VARCHAR, // ExternalCalendarId
            JDBCType.VARCHAR, // ChangeKey
            JDBCType.VARCHAR, // FolderId
            JDBCType.TIMESTAMP, // Created
            JDBCType.TIMESTAMP, // Modified
            JDBCType.TIMESTAMP, // Start
            JDBCType.TIMESTAMP, // End
            JDBCType.VARCHAR, // PointId
            JDBCType.VARCHAR, // Subject
            JDBCType.VARCHAR, // ImmutableId
            JDBCType.VARCHAR, // Location
            JDBCType.VARCHAR, // Organizer
            JDBCType.VARCHAR, // Categories
            JDBCType.BOOLEAN, // HasAttachment
            JDBCType.BOOLEAN, // Reminder
            JDBCType.VARCHAR, // Importance
            JDBCType.BOOLEAN, // Draft
            JDBCType.VARCHAR, // Checksum
            JDBCType.BIGINT, // Size
            JDBCType.CHAR, // Status
    };
    /**
     * The key is the single CalendarId column at position 0.
     */
    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * It is empty because every column is listed in NOT_NULL_INDEXES; the two arrays together
     * should cover each position exactly once.
     */
    public static final int[] NULLABLE_INDEXES = {};
    public static final int[] NOT_NULL_INDEXES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
            20};
    /**
     * Holds one entry per column in index order, with null where a column has no common index. For
     * example, position 3 (FolderId) maps to REFERENCE_INTERNAL_ID and position 18 (Checksum) maps
     * to CHECKSUM.
     */
    public static final IndexDefinition[] COMMON_INDEXES =
            {IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, IndexDefinition.REFERENCE_INTERNAL_ID,
                    null, null, null, null, IndexDefinition.POINT_ID, null, null, null, null, null, null, null, null,
                    null, IndexDefinition.CHECKSUM, null, IndexDefinition.STATUS};

    /**
     * A new Object array of TOTAL_COLUMN_COUNT slots starts with every slot null, so each column
     * reads as null, or false for the boolean getters, until it is set.
     */
    public CalendarRow() {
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

    public void setFolderId(final String folderIdValue) {
        setColumnValue(FOLDER_ID_INDEX, folderIdValue);
    }

    public String getFolderId() {
        return (String) getGenericColumnValue(FOLDER_ID_INDEX);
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

    public void setStart(final Timestamp startValue) {
        setColumnValue(START_INDEX, startValue);
    }

    public Timestamp getStart() {
        return (Timestamp) getGenericColumnValue(START_INDEX);
    }

    public void setEnd(final Timestamp endValue) {
        setColumnValue(END_INDEX, endValue);
    }

    public Timestamp getEnd() {
        return (Timestamp) getGenericColumnValue(END_INDEX);
    }

    public void setPointId(final String pointIdValue) {
        setColumnValue(POINT_ID_INDEX, pointIdValue);
    }

    public String getPointId() {
        return (String) getGenericColumnValue(POINT_ID_INDEX);
    }

    public void setSubject(final String subjectValue) {
        setColumnValue(SUBJECT_INDEX, subjectValue);
    }

    public String getSubject() {
        return (String) getGenericColumnValue(SUBJECT_INDEX);
    }

    public void setImmutableId(final String immutableIdValue) {
        setColumnValue(IMMUTABLE_ID_INDEX, immutableIdValue);
    }

    public String getImmutableId() {
        return (String) getGenericColumnValue(IMMUTABLE_ID_INDEX);
    }

    public void setLocation(final String locationValue) {
        setColumnValue(LOCATION_INDEX, locationValue);
    }

    public String getLocation() {
        return (String) getGenericColumnValue(LOCATION_INDEX);
    }

    public void setOrganizer(final String organizerValue) {
        setColumnValue(ORGANIZER_INDEX, organizerValue);
    }

    public String getOrganizer() {
        return (String) getGenericColumnValue(ORGANIZER_INDEX);
    }

    public void setCategories(final String categoriesValue) {
        setColumnValue(CATEGORIES_INDEX, categoriesValue);
    }

    public String getCategories() {
        return (String) getGenericColumnValue(CATEGORIES_INDEX);
    }

    /**
     * Takes a boxed Boolean so null can be stored, but hasAttachment reports a stored null as
     * false.
     */
    public void setHasAttachment(final Boolean hasAttachmentValue) {
        setColumnValue(HAS_ATTACHMENT_INDEX, hasAttachmentValue);
    }

    /**
     * Objects.nonNull guards the unboxing, so an unset slot yields false instead of a
     * NullPointerException.
     */
    public boolean hasAttachment() {
        final Object value = getGenericColumnValue(HAS_ATTACHMENT_INDEX);

        return Objects.nonNull(value) && (Boolean) value;
    }

    public void setReminder(final Boolean reminderValue) {
        setColumnValue(REMINDER_INDEX, reminderValue);
    }

    /**
     * Follows the same null-to-false rule as hasAttachment.
     */
    public boolean isReminder() {
        final Object value = getGenericColumnValue(REMINDER_INDEX);

        return Objects.nonNull(value) && (Boolean) value;
    }

    /**
     * The Importance value goes into a column whose JDBC type is VARCHAR.
     */
    public void setImportance(final Importance importanceValue) {
        setColumnValue(IMPORTANCE_INDEX, importanceValue);
    }

    public Importance getImportance() {
        return (Importance) getGenericColumnValue(IMPORTANCE_INDEX);
    }

    public void setDraft(final Boolean draftValue) {
        setColumnValue(DRAFT_INDEX, draftValue);
    }

    /**
     * Returns false both when Draft was set to false and when it was never set, so callers cannot
     * tell the two apart.
     */
    public boolean isDraft() {
        final Object value = getGenericColumnValue(DRAFT_INDEX);

        return Objects.nonNull(value) && (Boolean) value;
    }

    public void setChecksum(final String checksumValue) {
        setColumnValue(CHECKSUM_INDEX, checksumValue);
    }

    public String getChecksum() {
        return (String) getGenericColumnValue(CHECKSUM_INDEX);
    }

    /**
     * Uses a boxed Long, so getSize returns null for an unset size, unlike the boolean getters.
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
     * Returns the shared static array itself, not a copy, so callers must not modify it or they
     * would change the metadata of every CalendarRow.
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
     * Returns all 21 positions, so every column is declared non-null, even though a freshly built
     * row holds only nulls.
     */
    public int[] getNotNullIndexes() {
        return NOT_NULL_INDEXES;
    }

    public IndexDefinition[] getCommonIndexes() {
        return COMMON_INDEXES;
    }

    /**
     * Delegates to me, so each call returns a new, empty CalendarRow that shares nothing with this
     * one except the static metadata.
     */
    @Override
    public CalendarRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    /**
     * A static factory that builds a row through the public constructor; it is equivalent to
     * calling new CalendarRow().
     */
    public static CalendarRow me() {
        return new CalendarRow();
    }

}
