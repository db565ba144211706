/*
 * Holds one recipient record as a five-column row for the OutlookRecipients table: id, message id,
 * recipient type, name and address. It also carries the schema metadata that its getters return.
 * The static arrays are parallel: position i in COLUMN_NAMES, COLUMN_CLASSES, COLUMN_TYPES and
 * COMMON_INDEXES describes the column whose *_INDEX constant is i. Each typed accessor pair reads
 * and writes that same slot through setColumnValue and getGenericColumnValue.
 */
package com.company.office365.outlook.dao.model;

import com.company.office365.outlook.dao.model.data.RecipientType;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

/**
 * 接受者关系行对象模型。(db视角)
 *
 */
public class RecipientRow extends AbstractRow {

    /**
     * Keep this fixed, because changing it stops rows serialized earlier from deserializing.
     */
    private static final long serialVersionUID = -4227585254227690098L;

    /**
     * Slot positions in the row's value array; each also selects the matching entry in every
     * parallel array, so ID_INDEX 0 maps to RecipientId, String, VARCHAR and INTERNAL_ID.
     */
    public static final int ID_INDEX = 0;
    public static final int MESSAGE_ID_INDEX = 1;
    public static final int TYPE_INDEX = 2;
    public static final int NAME_INDEX = 3;
    public static final int ADDRESS_INDEX = 4;
    /**
     * Must equal the highest index plus one (4 + 1 = 5) because it sizes the constructor's array,
     * so adding a column means raising this and appending to every parallel array at the same
     * position.
     */
    public static final int TOTAL_COLUMN_COUNT = 5;

    public static final int[] COLUMN_INDEXES = new int[] {
            ID_INDEX,
            MESSAGE_ID_INDEX,
            TYPE_INDEX,
            NAME_INDEX,
            ADDRESS_INDEX};

    public static final String ID_SUFFIX = "MR";
    public static final String TABLE_NAME = "OutlookRecipients";
    public static final String ID_COLUMN_NAME = "RecipientId";
    public static final String MESSAGE_ID_COLUMN_NAME = "MessageId";
    public static final String TYPE_COLUMN_NAME = "Type";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String ADDRESS_COLUMN_NAME = "Address";

    public static final String[] COLUMN_NAMES = new String[] {
            ID_COLUMN_NAME,
            MESSAGE_ID_COLUMN_NAME,
            TYPE_COLUMN_NAME,
            NAME_COLUMN_NAME,
            ADDRESS_COLUMN_NAME};

    /**
     * The type column holds RecipientType constants and the other four hold Strings, and the
     * getters cast to exactly these classes.
     */
    public static final Class<?>[] COLUMN_CLASSES = new Class[] {
            String.class,
            String.class,
            RecipientType.class,
            String.class,
            String.class};

    /**
     * Only the enum-typed column is declared CHAR; the four String columns are VARCHAR.
     */
    public static final JDBCType[] COLUMN_TYPES = new JDBCType[] {
            JDBCType.VARCHAR,
            JDBCType.VARCHAR,
            JDBCType.CHAR,
            JDBCType.VARCHAR,
            JDBCType.VARCHAR};

    /**
     * The primary key is the RecipientId column alone.
     */
    public static final int[] PRIMARY_INDEXES = new int[] {
            ID_INDEX};

    /**
     * Empty because all five columns are listed in NOT_NULL_INDEXES, so no column of this row is
     * declared nullable.
     */
    public static final int[] NULLABLE_INDEXES = new int[] {
    };

    public static final int[] NOT_NULL_INDEXES = new int[] {
            ID_INDEX,
            MESSAGE_ID_INDEX,
            TYPE_INDEX,
            NAME_INDEX,
            ADDRESS_INDEX};

    /**
     * One entry per column, with null where no index is defined: the id gets INTERNAL_ID, the
     * message id gets REFERENCE_INTERNAL_ID, and the last three get none.
     */
    public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[] {
            IndexDefinition.INTERNAL_ID,
            IndexDefinition.REFERENCE_INTERNAL_ID,
            null,
            null,
            null};

    public RecipientRow() {
        // A new Java Object array is null-filled, so every slot starts as null until its setter
        // runs, including the not-null columns.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return (String) getGenericColumnValue(ID_INDEX);
    }

    public void setMessageId(String messageId) {
        setColumnValue(MESSAGE_ID_INDEX, messageId);
    }

    public String getMessageId() {
        return (String) getGenericColumnValue(MESSAGE_ID_INDEX);
    }

    public void setType(RecipientType type) {
        setColumnValue(TYPE_INDEX, type);
    }

    public RecipientType getType() {
        // The cast holds for null or a RecipientType, which is what setType passes in.
        return (RecipientType) getGenericColumnValue(TYPE_INDEX);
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
    public RecipientRow newInstance() {
        // Builds a new empty row through me() and carries over none of this row's values.
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static RecipientRow me() {
        return new RecipientRow();
    }
}
