/*
 * Describes one calendar attachment as a row of the OutlookCalendarAttachments table: eleven
 * columns held by index in an object array, with typed accessors. The same values are also exposed
 * through the AbstractAttachmentRow view. Static per-column arrays give each column's name, Java
 * class, JDBC type, and key, null and common-index roles, which the overridden get methods return.
 * Content ID is the only nullable column, and a missing inline flag reads as false.
 */
package com.company.office365.outlook.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;
import java.util.Objects;

import org.springframework.http.MediaType;

public class CalendarAttachmentRow extends AbstractRow implements AbstractAttachmentRow {

    private static final long serialVersionUID = -1272046886356204078L;
    /**
     * Column positions: every per-column array below follows this order. A new column needs an
     * entry in each array at its index and a larger TOTAL_COLUMN_COUNT.
     */
    public static final int ID_INDEX = 0;
    public static final int CALENDAR_ID_INDEX = 1;
    public static final int NAME_INDEX = 2;
    public static final int CONTENT_TYPE_INDEX = 3;
    public static final int MODIFIED_INDEX = 4;
    public static final int INLINE_INDEX = 5;
    public static final int TYPE_INDEX = 6;
    public static final int EXTERNAL_ID_INDEX = 7;
    public static final int SIZE_INDEX = 8;
    public static final int CONTENT_ID_INDEX = 9;
    public static final int FILE_ID_INDEX = 10;
    public static final int TOTAL_COLUMN_COUNT = 11;
    public static final int[] COLUMN_INDEXES = new int[]{ID_INDEX, CALENDAR_ID_INDEX, NAME_INDEX, CONTENT_TYPE_INDEX, MODIFIED_INDEX, INLINE_INDEX, TYPE_INDEX, EXTERNAL_ID_INDEX, SIZE_INDEX, CONTENT_ID_INDEX, FILE_ID_INDEX};
    public static final String ID_SUFFIX = "EF";
    public static final String TABLE_NAME = "OutlookCalendarAttachments";
    public static final String ID_COLUMN_NAME = "AttachmentId";
    public static final String CALENDAR_ID_COLUMN_NAME = "CalendarId";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String CONTENT_TYPE_COLUMN_NAME = "ContentType";
    public static final String MODIFIED_COLUMN_NAME = "Modified";
    public static final String INLINE_COLUMN_NAME = "Inline";
    public static final String TYPE_COLUMN_NAME = "Type";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalAttachmentId";
    public static final String SIZE_COLUMN_NAME = "Size";
    public static final String CONTENT_ID_COLUMN_NAME = "ContentId";
    public static final String FILE_ID_COLUMN_NAME = "FileId";
    public static final String[] COLUMN_NAMES = new String[]{ID_COLUMN_NAME, CALENDAR_ID_COLUMN_NAME, NAME_COLUMN_NAME, CONTENT_TYPE_COLUMN_NAME, MODIFIED_COLUMN_NAME, INLINE_COLUMN_NAME, TYPE_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, SIZE_COLUMN_NAME, CONTENT_ID_COLUMN_NAME, FILE_ID_COLUMN_NAME};
    /**
     * Content type is a MediaType object and size a Long, stored as VARCHAR and BIGINT
     * respectively.
     */
    public static final Class<?>[] COLUMN_CLASSES = new Class<?>[]{String.class, String.class, String.class, MediaType.class, Timestamp.class, boolean.class, String.class, String.class, Long.class, String.class, String.class};
    public static final JDBCType[] COLUMN_TYPES = new JDBCType[]{JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.BOOLEAN, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BIGINT, JDBCType.VARCHAR, JDBCType.VARCHAR};
    public static final int[] PRIMARY_INDEXES = new int[]{ID_INDEX};
    /**
     * Only the content ID may be null; every other column is listed as NOT NULL.
     */
    public static final int[] NULLABLE_INDEXES = new int[]{CONTENT_ID_INDEX};
    public static final int[] NOT_NULL_INDEXES = new int[]{ID_INDEX, CALENDAR_ID_INDEX, NAME_INDEX, CONTENT_TYPE_INDEX, MODIFIED_INDEX, INLINE_INDEX, TYPE_INDEX, EXTERNAL_ID_INDEX, SIZE_INDEX, FILE_ID_INDEX};
    /**
     * Besides the internal and referenced IDs in columns 0 and 1, column 7 is tagged EXTERNAL_ID
     * and column 10 FILE_ID.
     */
    public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[]{IndexDefinition.INTERNAL_ID, IndexDefinition.REFERENCE_INTERNAL_ID, null, null, null, null, null, IndexDefinition.EXTERNAL_ID, null, null, IndexDefinition.FILE_ID};

    public CalendarAttachmentRow() {
        // All eleven columns start as null, so isInline reads false and the other getters return
        // null until each value is set.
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

    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }

    public String getName() {
        return (String) getGenericColumnValue(NAME_INDEX);
    }

    public void setContentType(MediaType contentType) {
        setColumnValue(CONTENT_TYPE_INDEX, contentType);
    }

    public MediaType getContentType() {
        return (MediaType) getGenericColumnValue(CONTENT_TYPE_INDEX);
    }

    public void setModified(Timestamp modified) {
        setColumnValue(MODIFIED_INDEX, modified);
    }

    public Timestamp getModified() {
        return (Timestamp) getGenericColumnValue(MODIFIED_INDEX);
    }

    /**
     * Takes a boxed Boolean, so null can be stored; isInline then reads false.
     */
    public void setInline(Boolean inline) {
        setColumnValue(INLINE_INDEX, inline);
    }

    public boolean isInline() {
        // The raw value is read without a cast so that null can be checked first.
        Object inline = getGenericColumnValue(INLINE_INDEX);
        // Null counts as false, so an unset flag never throws, and a stored TRUE gives true. A
        // non-Boolean value stored at this index would throw ClassCastException.
        return Objects.nonNull(inline) && (Boolean) inline;
    }

    public void setType(String type) {
        setColumnValue(TYPE_INDEX, type);
    }

    public String getType() {
        return (String) getGenericColumnValue(TYPE_INDEX);
    }

    public void setExternalId(String externalId) {
        setColumnValue(EXTERNAL_ID_INDEX, externalId);
    }

    public String getExternalId() {
        return (String) getGenericColumnValue(EXTERNAL_ID_INDEX);
    }

    public void setSize(Long size) {
        setColumnValue(SIZE_INDEX, size);
    }

    public Long getSize() {
        // Returns the boxed Long, which is null for an unset size.
        return (Long) getGenericColumnValue(SIZE_INDEX);
    }

    public void setContentId(String contentId) {
        setColumnValue(CONTENT_ID_INDEX, contentId);
    }

    /**
     * May be null, since this is the one nullable column.
     */
    public String getContentId() {
        return (String) getGenericColumnValue(CONTENT_ID_INDEX);
    }

    public void setFileId(String fileId) {
        setColumnValue(FILE_ID_INDEX, fileId);
    }

    public String getFileId() {
        return (String) getGenericColumnValue(FILE_ID_INDEX);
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
    public CalendarAttachmentRow newInstance() {
        return me();
    }

    @Override
    public String getIdSuffix() {
        // The suffix EF is fixed for the row type, not set per instance.
        return ID_SUFFIX;
    }

    public static CalendarAttachmentRow me() {
        return new CalendarAttachmentRow();
    }

}
