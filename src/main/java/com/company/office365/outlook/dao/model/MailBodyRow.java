/*
 * Describes one row of the OutlookMessageBodies table, with four columns (BodyId, MessageId, Part
 * and Body) stored in the Object array given to AbstractRow. Its MessageId column carries
 * REFERENCE_INTERNAL_ID, like the one in MailAttachmentRow. The typed accessors read and write
 * that array by *_INDEX position, and the schema methods return the static parallel arrays in the
 * same column order.
 */
package com.company.office365.outlook.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

public class MailBodyRow extends AbstractRow {

	private static final long serialVersionUID = -2422063303195458467L;
	
	public static final int ID_INDEX = 0;
	public static final int MESSAGE_ID_INDEX = 1;
	public static final int PART_INDEX = 2;
	public static final int BODY_INDEX = 3;

	/**
	 * Matches positions 0 to 3 and the length of each parallel array below.
	 */
	public static final int TOTAL_COLUMN_COUNT = 4;
	public static final int[] COLUMN_INDEXES = new int[] { ID_INDEX, MESSAGE_ID_INDEX, PART_INDEX, BODY_INDEX };

	public static final String ID_SUFFIX = "MB";
	public static final String TABLE_NAME = "OutlookMessageBodies";
	public static final String ID_COLUMN_NAME = "BodyId";
	public static final String MESSAGE_ID_COLUMN_NAME = "MessageId";
	public static final String PART_COLUMN_NAME = "Part";
	public static final String BODY_COLUMN_NAME = "Body";

	public static final String[] COLUMN_NAMES = new String[] { ID_COLUMN_NAME, MESSAGE_ID_COLUMN_NAME, PART_COLUMN_NAME,
			BODY_COLUMN_NAME };

	/**
	 * Part is held as an Integer but declared SMALLINT in COLUMN_TYPES, so a setter receives and a
	 * getter casts to Integer.
	 */
	public static final Class<?>[] COLUMN_CLASSES = new Class<?>[] { String.class, String.class, Integer.class, String.class };

	public static final JDBCType[] COLUMN_TYPES = new JDBCType[] { JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.SMALLINT,
			JDBCType.VARCHAR };

	public static final int[] PRIMARY_INDEXES = new int[] { ID_INDEX };

	/**
	 * Empty because all four columns are listed in NOT_NULL_INDEXES.
	 */
	public static final int[] NULLABLE_INDEXES = new int[] {};

	public static final int[] NOT_NULL_INDEXES = new int[] { ID_INDEX, MESSAGE_ID_INDEX, PART_INDEX, BODY_INDEX };

	/**
	 * Only BodyId and MessageId get a shared index definition; Part and Body are null entries.
	 */
	public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[] { IndexDefinition.INTERNAL_ID,
			IndexDefinition.REFERENCE_INTERNAL_ID, null, null };

	public MailBodyRow() {
		// All four slots start as null, although the schema lists each of them as not null.
		super(new Object[TOTAL_COLUMN_COUNT]);
	}

	public void setId(String id) {
		super.setColumnValue(ID_INDEX, id);
	}

	public String getId() {
		return (String) super.getGenericColumnValue(ID_INDEX);
	}
	
	public void setMessageId(String messageId) {
		super.setColumnValue(MESSAGE_ID_INDEX, messageId);
	}

	public String getMessageId() {
		return (String) super.getGenericColumnValue(MESSAGE_ID_INDEX);
	}
	
	public void setPart(Integer part) {
		super.setColumnValue(PART_INDEX, part);
	}

	public Integer getPart() {
		return (Integer) super.getGenericColumnValue(PART_INDEX);
	}

	public void setBody(String body) {
		super.setColumnValue(BODY_INDEX, body);
	}

	public String getBody() {
		return (String) super.getGenericColumnValue(BODY_INDEX);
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
	public MailBodyRow newInstance() {
		return me();
	}

	public String getIdSuffix() {
		return ID_SUFFIX;
	}

	public static MailBodyRow me() {
		return new MailBodyRow();
	}
}
