/*
 * Describes one row of the OutlookFolders table and carries its twelve column values. Each *_INDEX
 * constant is a position shared by the parallel static arrays (names, Java classes, JDBC types,
 * index definitions) and by the Object array handed to AbstractRow, so position 4 is the Type
 * column everywhere: named "Type", held as a FolderType, typed CHAR. The typed setters and getters
 * write and read that array through setColumnValue and getGenericColumnValue. The get* schema
 * methods return the static arrays, so code working on AbstractRow can handle the table
 * generically, and newInstance and me build empty rows.
 */
package com.company.office365.outlook.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.util.Objects;

public class FolderRow extends AbstractRow {

	private static final long serialVersionUID = 4609285262099835015L;

	/**
	 * Column positions run from 0 to 11 without gaps. Adding a column means a new index here, a
	 * matching entry at the same position in every array below, and a larger TOTAL_COLUMN_COUNT.
	 */
	public static final int ID_INDEX = 0;
	public static final int DISPLAY_NAME_INDEX = 1;
	public static final int WELL_KNOWN_NAME_INDEX = 2;
	public static final int EXTERNAL_ID_INDEX = 3;
	public static final int TYPE_INDEX = 4;
	public static final int USER_ID_INDEX = 5;
	public static final int PARENT_ID_INDEX = 6;
	public static final int POINT_ID_INDEX = 7;
	public static final int CHECKSUM_INDEX = 8;
	public static final int STATUS_INDEX = 9;
	public static final int READ_ONLY_INDEX = 10;
	public static final int DESCRIPTION_INDEX = 11;

	/**
	 * Sizes the value array made in the constructor and matches the length of each parallel array,
	 * which is twelve entries each.
	 */
	public static final int TOTAL_COLUMN_COUNT = 12;
	public static final int[] COLUMN_INDEXES = new int[] { ID_INDEX, DISPLAY_NAME_INDEX, WELL_KNOWN_NAME_INDEX,
			EXTERNAL_ID_INDEX, TYPE_INDEX, USER_ID_INDEX, PARENT_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX,
			READ_ONLY_INDEX, DESCRIPTION_INDEX };

	/**
	 * Returned by getIdSuffix. The suffix differs between the row classes shown here: "OF" here,
	 * "MA" for attachments and "MB" for bodies.
	 */
	public static final String ID_SUFFIX = "OF";
	public static final String TABLE_NAME = "OutlookFolders";
	public static final String ID_COLUMN_NAME = "FolderId";
	public static final String DISPLAY_NAME_COLUMN_NAME = "DisplayName";
	public static final String WELL_KNOWN_NAME_COLUMN_NAME = "WellKnownName";
	public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalFolderId";
	public static final String TYPE_COLUMN_NAME = "Type";
	public static final String USER_ID_COLUMN_NAME = "UserId";
	public static final String PARENT_ID_COLUMN_NAME = "ParentFolderId";
	public static final String POINT_ID_COLUMN_NAME = "PointId";
	public static final String CHECKSUM_COLUMN_NAME = "Checksum";
	public static final String STATUS_COLUMN_NAME = "Status";
	public static final String READ_ONLY_COLUMN_NAME = "ReadOnly";
	public static final String DESCRIPTION_COLUMN_NAME = "Description";

	public static final String[] COLUMN_NAMES = new String[] { ID_COLUMN_NAME, DISPLAY_NAME_COLUMN_NAME,
			WELL_KNOWN_NAME_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, TYPE_COLUMN_NAME, USER_ID_COLUMN_NAME,
			PARENT_ID_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME,
			READ_ONLY_COLUMN_NAME, DESCRIPTION_COLUMN_NAME };

	/**
	 * Java type per column. READ_ONLY uses Boolean.TYPE, the primitive boolean class, even though
	 * its setter takes a Boolean wrapper and isReadOnly maps a missing value to false.
	 */
	public static final Class<?>[] COLUMN_CLASSES = new Class<?>[] { String.class, String.class, String.class,
			String.class, FolderType.class, String.class, String.class, String.class, String.class, Status.class,
			Boolean.TYPE, String.class };

	/**
	 * JDBC type per column, in the same order. The Type and Status columns are declared CHAR here,
	 * while their Java classes are FolderType and Status.
	 */
	public static final JDBCType[] COLUMN_TYPES = new JDBCType[] { JDBCType.VARCHAR, JDBCType.VARCHAR,
			JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR,
			JDBCType.VARCHAR, JDBCType.CHAR, JDBCType.BOOLEAN, JDBCType.VARCHAR };

	public static final int[] PRIMARY_INDEXES = new int[] { ID_INDEX };

	/**
	 * NULLABLE_INDEXES and NOT_NULL_INDEXES split the twelve positions with no overlap: only
	 * ParentFolderId and Description may be null.
	 */
	public static final int[] NULLABLE_INDEXES = new int[] { PARENT_ID_INDEX, DESCRIPTION_INDEX };

	public static final int[] NOT_NULL_INDEXES = new int[] { ID_INDEX, DISPLAY_NAME_INDEX, WELL_KNOWN_NAME_INDEX,
			EXTERNAL_ID_INDEX, TYPE_INDEX, USER_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX,
			READ_ONLY_INDEX };

	/**
	 * One entry per column, where null marks a column with no shared index definition. Only
	 * FolderId, ExternalFolderId, PointId, Checksum and Status get one.
	 */
	public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[] { IndexDefinition.INTERNAL_ID, null,
			null, IndexDefinition.EXTERNAL_ID, null, null, null, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM,
			IndexDefinition.STATUS, null, null };

	public FolderRow() {
		// Each of the twelve slots starts as null, which isReadOnly reads as false.
		super(new Object[TOTAL_COLUMN_COUNT]);
	}

	public void setId(String id) {
		super.setColumnValue(ID_INDEX, id);
	}

	public String getId() {
		return (String) super.getGenericColumnValue(ID_INDEX);
	}

	public void setDisplayName(String displayName) {
		super.setColumnValue(DISPLAY_NAME_INDEX, displayName);
	}

	public String getDisplayName() {
		return (String) super.getGenericColumnValue(DISPLAY_NAME_INDEX);
	}

	public void setWellKnownName(String wellKnownName) {
		super.setColumnValue(WELL_KNOWN_NAME_INDEX, wellKnownName);
	}

	public String getWellKnownName() {
		return (String) super.getGenericColumnValue(WELL_KNOWN_NAME_INDEX);
	}

	public void setExternalId(String externalId) {
		super.setColumnValue(EXTERNAL_ID_INDEX, externalId);
	}

	public String getExternalId() {
		return (String) super.getGenericColumnValue(EXTERNAL_ID_INDEX);
	}

	public void setType(FolderType type) {
		super.setColumnValue(TYPE_INDEX, type);
	}

	public FolderType getType() {
		// The cast throws ClassCastException if anything other than a FolderType sits at this
		// position.
		return (FolderType) super.getGenericColumnValue(TYPE_INDEX);
	}

	public void setUserId(String userId) {
		super.setColumnValue(USER_ID_INDEX, userId);
	}

	public String getUserId() {
		return (String) super.getGenericColumnValue(USER_ID_INDEX);
	}

	public void setParentId(String parentId) {
		super.setColumnValue(PARENT_ID_INDEX, parentId);
	}

	public String getParentId() {
		return (String) super.getGenericColumnValue(PARENT_ID_INDEX);
	}

	public void setPointId(String pointId) {
		super.setColumnValue(POINT_ID_INDEX, pointId);
	}

	public String getPointId() {
		return (String) super.getGenericColumnValue(POINT_ID_INDEX);
	}

	public void setChecksum(String checksum) {
		super.setColumnValue(CHECKSUM_INDEX, checksum);
	}

	public String getChecksum() {
		return (String) super.getGenericColumnValue(CHECKSUM_INDEX);
	}

	public void setStatus(Status status) {
		super.setColumnValue(STATUS_INDEX, status);
	}

	public Status getStatus() {
		return (Status) super.getGenericColumnValue(STATUS_INDEX);
	}

	public void setReadOnly(Boolean readOnly) {
		super.setColumnValue(READ_ONLY_INDEX, readOnly);
	}

	public boolean isReadOnly() {
		// The null check comes first because casting a null Object to boolean unboxes it and
		// throws NullPointerException. An unset column therefore yields false, and a stored
		// Boolean.TRUE yields true.
		Object obj = super.getGenericColumnValue(READ_ONLY_INDEX);
		return Objects.nonNull(obj) && (boolean) obj;
	}

	public void setDescription(String Description) {
		super.setColumnValue(DESCRIPTION_INDEX, Description);
	}

	public String getDescription() {
		return (String) super.getGenericColumnValue(DESCRIPTION_INDEX);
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
	public FolderRow newInstance() {
		return me();
	}

	public String getIdSuffix() {
		return ID_SUFFIX;
	}

	/**
	 * Static factory equal to new FolderRow(), so each call yields a separate instance with all
	 * slots null.
	 */
	public static FolderRow me() {
		return new FolderRow();
	}
}
