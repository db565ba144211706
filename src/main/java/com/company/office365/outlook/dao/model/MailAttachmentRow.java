/*
 * Describes one row of the OutlookAttachments table, with eleven columns held in the Object array
 * passed to AbstractRow. It also implements AbstractAttachmentRow, and the getters marked
 * @Override implement or override methods of that interface or of AbstractRow. Each *_INDEX
 * constant is a position shared by the names, classes, JDBC types and index-definition arrays and
 * by the value array. Setters store through setColumnValue, getters cast what
 * getGenericColumnValue returns, and the schema methods return the static arrays.
 */
package com.company.office365.outlook.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;
import java.util.Objects;

import org.springframework.http.MediaType;

public class MailAttachmentRow extends AbstractRow implements AbstractAttachmentRow {

	private static final long serialVersionUID = -7326996643940964040L;

	public static final int ID_INDEX = 0;
	public static final int MESSAGE_ID_INDEX = 1;
	public static final int NAME_INDEX = 2;
	public static final int CONTENT_TYPE_INDEX = 3;
	public static final int MODIFIED_INDEX = 4;
	public static final int INLINE_INDEX = 5;
	public static final int TYPE_INDEX = 6;
	public static final int EXTERNAL_ID_INDEX = 7;
	public static final int SIZE_INDEX = 8;
	public static final int FILE_ID_INDEX = 9;
	public static final int CONTENT_ID_INDEX = 10;

	/**
	 * Matches the eleven positions 0 to 10 and the length of each parallel array below; all of
	 * these must change together.
	 */
	public static final int TOTAL_COLUMN_COUNT = 11;
	public static final int[] COLUMN_INDEXES = new int[] { ID_INDEX, MESSAGE_ID_INDEX, NAME_INDEX, CONTENT_TYPE_INDEX,
			MODIFIED_INDEX, INLINE_INDEX, TYPE_INDEX, EXTERNAL_ID_INDEX, SIZE_INDEX, FILE_ID_INDEX, CONTENT_ID_INDEX };

	public static final String ID_SUFFIX = "MA";
	public static final String TABLE_NAME = "OutlookAttachments";
	public static final String ID_COLUMN_NAME = "AttachmentId";
	public static final String MESSAGE_ID_COLUMN_NAME = "MessageId";
	public static final String NAME_COLUMN_NAME = "Name";
	public static final String CONTENT_TYPE_COLUMN_NAME = "ContentType";
	public static final String MODIFIED_COLUMN_NAME = "Modified";
	public static final String INLINE_COLUMN_NAME = "Inline";
	public static final String TYPE_COLUMN_NAME = "Type";
	public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalAttachmentId";
	public static final String SIZE_COLUMN_NAME = "Size";
	public static final String FILE_ID_COLUMN_NAME = "FileId";
	public static final String CONTENT_ID_COLUMN_NAME = "ContentId";

	public static final String[] COLUMN_NAMES = new String[] { ID_COLUMN_NAME, MESSAGE_ID_COLUMN_NAME, NAME_COLUMN_NAME,
			CONTENT_TYPE_COLUMN_NAME, MODIFIED_COLUMN_NAME, INLINE_COLUMN_NAME, TYPE_COLUMN_NAME,
			EXTERNAL_ID_COLUMN_NAME, SIZE_COLUMN_NAME, FILE_ID_COLUMN_NAME, CONTENT_ID_COLUMN_NAME };

	/**
	 * ContentType is held as a Spring MediaType but typed VARCHAR below. Size is a Long wrapper
	 * typed BIGINT, and Inline is primitive boolean via Boolean.TYPE.
	 */
	public static final Class<?>[] COLUMN_CLASSES = new Class<?>[] { String.class, String.class, String.class,
			MediaType.class, Timestamp.class, Boolean.TYPE, String.class, String.class, Long.class, String.class,
			String.class };

	public static final JDBCType[] COLUMN_TYPES = new JDBCType[] { JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR,
			JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.BOOLEAN, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BIGINT,
			JDBCType.VARCHAR, JDBCType.VARCHAR };

	public static final int[] PRIMARY_INDEXES = new int[] { ID_INDEX };

	/**
	 * Only ContentId may be null. The other ten positions, 0 to 9, are listed as not null, so the
	 * two arrays cover all eleven columns without overlap.
	 */
	public static final int[] NULLABLE_INDEXES = new int[] { CONTENT_ID_INDEX };

	public static final int[] NOT_NULL_INDEXES = new int[] { ID_INDEX, MESSAGE_ID_INDEX, NAME_INDEX, CONTENT_TYPE_INDEX,
			MODIFIED_INDEX, INLINE_INDEX, TYPE_INDEX, EXTERNAL_ID_INDEX, SIZE_INDEX, FILE_ID_INDEX };

	/**
	 * MessageId carries REFERENCE_INTERNAL_ID, the same definition MailBodyRow gives its MessageId
	 * column, and FileId carries FILE_ID. The remaining null entries mark columns without a shared
	 * index definition.
	 */
	public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[] { IndexDefinition.INTERNAL_ID,
			IndexDefinition.REFERENCE_INTERNAL_ID, null, null, null, null, null, IndexDefinition.EXTERNAL_ID, null,
			IndexDefinition.FILE_ID, null };

	public MailAttachmentRow() {
		// All eleven slots start as null, so isInline reads false until setInline stores true.
		super(new Object[TOTAL_COLUMN_COUNT]);
	}

	public void setId(String id) {
		super.setColumnValue(ID_INDEX, id);
	}

	@Override
	public String getId() {
		return (String) super.getGenericColumnValue(ID_INDEX);
	}

	public void setMessageId(String messageId) {
		super.setColumnValue(MESSAGE_ID_INDEX, messageId);
	}

	public String getMessageId() {
		return (String) super.getGenericColumnValue(MESSAGE_ID_INDEX);
	}

	public void setName(String name) {
		super.setColumnValue(NAME_INDEX, name);
	}

	@Override
	public String getName() {
		return (String) super.getGenericColumnValue(NAME_INDEX);
	}

	public void setContentType(MediaType contentType) {
		// Stores the MediaType object itself rather than a string, and getContentType casts it
		// back to MediaType.
		super.setColumnValue(CONTENT_TYPE_INDEX, contentType);
	}

	public MediaType getContentType() {
		return (MediaType) super.getGenericColumnValue(CONTENT_TYPE_INDEX);
	}

	public void setModified(Timestamp modified) {
		super.setColumnValue(MODIFIED_INDEX, modified);
	}

	public Timestamp getModified() {
		return (Timestamp) super.getGenericColumnValue(MODIFIED_INDEX);
	}

	public void setInline(Boolean isInline) {
		super.setColumnValue(INLINE_INDEX, isInline);
	}

	@Override
	public boolean isInline() {
		// An unset Inline slot reads as false. The null check guards the unboxing cast, which
		// would throw NullPointerException on null.
		Object obj = super.getGenericColumnValue(INLINE_INDEX);
		return Objects.nonNull(obj) && (boolean) obj;
	}

	public void setType(String type) {
		super.setColumnValue(TYPE_INDEX, type);
	}

	@Override
	public String getType() {
		return (String) super.getGenericColumnValue(TYPE_INDEX);
	}

	public void setExternalId(String externalId) {
		super.setColumnValue(EXTERNAL_ID_INDEX, externalId);
	}

	@Override
	public String getExternalId() {
		return (String) super.getGenericColumnValue(EXTERNAL_ID_INDEX);
	}

	public void setSize(Long size) {
		super.setColumnValue(SIZE_INDEX, size);
	}

	@Override
	public Long getSize() {
		return (Long) super.getGenericColumnValue(SIZE_INDEX);
	}

	public void setFileId(String fileId) {
		super.setColumnValue(FILE_ID_INDEX, fileId);
	}

	public String getFileId() {
		return (String) super.getGenericColumnValue(FILE_ID_INDEX);
	}

	public void setContentId(String contentId) {
		super.setColumnValue(CONTENT_ID_INDEX, contentId);
	}

	@Override
	public String getContentId() {
		return (String) super.getGenericColumnValue(CONTENT_ID_INDEX);
	}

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

	@Override
	public MailAttachmentRow newInstance() {
		return me();
	}

	public String getIdSuffix() {
		return ID_SUFFIX;
	}

	/**
	 * Static factory equal to new MailAttachmentRow(), so each call gives a separate empty row.
	 */
	public static MailAttachmentRow me() {
		return new MailAttachmentRow();
	}
}
