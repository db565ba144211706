/*
 * Describes the table of recovery points to the row framework. Each point is a ten-column value
 * array reached through the index constants. Static arrays, one per kind of metadata, give each
 * column's name, Java class and JDBC type at the same position. The ParentId column links an
 * incremental point to the one it builds on. PointDao follows these links from a point upward to
 * build the chain of points whose rows it shows. Status and Version tell whether the backup
 * writing the point finished and which storage format it used.
 */
package com.company.core.dao.model;

import com.company.core.dao.model.data.BackupType;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

/**
 * A recovery point (savepoint) of a backup object. An incremental point names the point it builds
 * on in ParentId, so the chain of parents is the set of points whose rows it shows.
 */
public class PointRow extends AbstractRow {

    private static final long serialVersionUID = 6014412866253290411L;

    public static final int ID_INDEX = 0;
    public static final int OBJECT_ID_INDEX = 1;
    public static final int PARENT_ID_INDEX = 2;
    public static final int NAME_INDEX = 3;
    public static final int TYPE_INDEX = 4;
    public static final int STATUS_INDEX = 5;
    public static final int CREATED_INDEX = 6;
    public static final int FINISHED_INDEX = 7;
    public static final int SIZE_INDEX = 8;
    // The module updates the version by this position (RowUtils.buildColumns(PointRow.class, 9)).
    public static final int VERSION_INDEX = 9;

    /**
     * Sizes the value array; it must stay equal to the number of columns and to the length of each
     * per-column array below.
     */
    public static final int TOTAL_COLUMN_COUNT = 10;

    /**
     * Status of a point whose backup finished; a point being written or a failed one has another.
     */
    public static final int STATUS_FINISHED = 1;
    /**
     * A point is saved with this value while its backup runs; only a change to STATUS_FINISHED
     * marks it as done.
     */
    public static final int STATUS_RUNNING = 0;

    public static final String ID_SUFFIX = "RP";
    public static final String TABLE_NAME = "Points";

    public static final String[] COLUMN_NAMES = new String[] {
            "PointId", "ObjectId", "ParentId", "Name", "Type", "Status", "Created", "Finished", "Size", "Version" };
    /**
     * Type is the BackupType enum declared as VARCHAR, Status an Integer, and Size a Long kept as
     * BIGINT, so the three arrays agree column by column.
     */
    public static final Class<?>[] COLUMN_CLASSES = new Class<?>[] {
            String.class, String.class, String.class, String.class, BackupType.class, Integer.class,
            Timestamp.class, Timestamp.class, Long.class, String.class };
    public static final JDBCType[] COLUMN_TYPES = new JDBCType[] {
            JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR,
            JDBCType.INTEGER, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.BIGINT, JDBCType.VARCHAR };

    public static final int[] PRIMARY_INDEXES = new int[] { ID_INDEX };
    /**
     * Together with NOT_NULL_INDEXES these cover all ten positions once each: three nullable
     * columns and seven required ones.
     */
    public static final int[] NULLABLE_INDEXES = new int[] { PARENT_ID_INDEX, FINISHED_INDEX, SIZE_INDEX };
    public static final int[] NOT_NULL_INDEXES = new int[] {
            ID_INDEX, OBJECT_ID_INDEX, NAME_INDEX, TYPE_INDEX, STATUS_INDEX, CREATED_INDEX, VERSION_INDEX };
    /**
     * Only the id column has an index definition, which serves the by-id lookups that PointDao.get
     * makes for each step up the parent chain.
     */
    public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[] {
            IndexDefinition.INTERNAL_ID, null, null, null, null, null, null, null, null, null };

    public PointRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    /**
     * Builds a new row on each call rather than sharing a prototype, so newInstance returns rows
     * the caller may fill.
     */
    public static PointRow me() {
        return new PointRow();
    }

    /**
     * PointDao.get fills only this column of a filter row to read one point.
     */
    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getObjectId() {
        return getGenericColumnValue(OBJECT_ID_INDEX);
    }

    public void setObjectId(String objectId) {
        setColumnValue(OBJECT_ID_INDEX, objectId);
    }

    /**
     * Null for a full point, which starts a chain.
     */
    public String getParentId() {
        return getGenericColumnValue(PARENT_ID_INDEX);
    }

    /**
     * PointDao.getAllParentIds stops at a null or empty parent and at an id it has already met.
     * For points C, B and A, where A is full, it yields C, B, A.
     */
    public void setParentId(String parentId) {
        setColumnValue(PARENT_ID_INDEX, parentId);
    }

    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }

    public BackupType getType() {
        return getGenericColumnValue(TYPE_INDEX);
    }

    public void setType(BackupType type) {
        setColumnValue(TYPE_INDEX, type);
    }

    /**
     * {@link #STATUS_FINISHED} once the backup that writes the point has finished.
     */
    public Integer getStatus() {
        return getGenericColumnValue(STATUS_INDEX);
    }

    /**
     * Takes a primitive so STATUS_RUNNING and STATUS_FINISHED fit directly; the value is boxed to
     * match the Integer column class.
     */
    public void setStatus(int status) {
        setColumnValue(STATUS_INDEX, status);
    }

    public Timestamp getCreated() {
        return getGenericColumnValue(CREATED_INDEX);
    }

    public void setCreated(Timestamp created) {
        setColumnValue(CREATED_INDEX, created);
    }

    public void setFinished(Timestamp finished) {
        setColumnValue(FINISHED_INDEX, finished);
    }

    /**
     * A Long rather than a long because Size is one of the nullable columns.
     */
    public void setSize(Long size) {
        setColumnValue(SIZE_INDEX, size);
    }

    /**
     * Version of the program that wrote the point; it decides the point's storage format (see
     * SessionUtil.isV3).
     */
    public String getVersion() {
        return getGenericColumnValue(VERSION_INDEX);
    }

    public void setVersion(String version) {
        setColumnValue(VERSION_INDEX, version);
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

    /**
     * Delegates to me, so each call yields a fresh, empty point row.
     */
    @Override
    public PointRow newInstance() {
        return me();
    }

    @Override
    public String getIdSuffix() {
        return ID_SUFFIX;
    }
}
