/*
 * Defines the row model for the OutlookMessages table, one message per row, with 23 columns. Each
 * column has a fixed index, and that index picks both the slot in the value array handed to
 * AbstractRow and the entry in every static parallel array: names, Java classes, JDBC types and
 * common index definitions. Typed getters and setters read and write those slots by index. The
 * instance methods at the end hand out the shared static metadata, so generic row code can map the
 * table without knowing its columns.
 */
package com.company.office365.outlook.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.office365.outlook.gate.model.item.Importance;
import com.company.office365.outlook.gate.model.item.InferenceClassification;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;
import java.util.Objects;

public class MessageRow extends AbstractRow {

    private static final long serialVersionUID = 4523733344402347152L;

    /**
     * Column positions run from 0 to 22 with no gaps. Each one is both a slot in this row's value
     * array and an offset into every parallel array below, so all of those arrays must follow this
     * order.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int CHANGE_KEY_INDEX = 2;
    public static final int FOLDER_ID_INDEX = 3;
    public static final int CREATED_INDEX = 4;
    public static final int MODIFIED_INDEX = 5;
    public static final int RECEIVED_INDEX = 6;
    public static final int SENT_INDEX = 7;
    public static final int HAS_ATTACHMENT_INDEX = 8;
    public static final int FLAGGED_INDEX = 9;
    public static final int SUBJECT_INDEX = 10;
    public static final int IMMUTABLE_ID_INDEX = 11;
    public static final int IMPORTANCE_INDEX = 12;
    public static final int READ_INDEX = 13;
    public static final int DRAFT_INDEX = 14;
    public static final int READ_RECEIPT_REQUESTED_INDEX = 15;
    public static final int DELIVERY_RECEIPT_REQUESTED_INDEX = 16;
    public static final int INFERENCE_CLASSIFICATION_INDEX = 17;
    public static final int SIZE_INDEX = 18;
    public static final int FILE_ID_INDEX = 19;
    public static final int POINT_ID_INDEX = 20;
    public static final int CHECKSUM_INDEX = 21;
    public static final int STATUS_INDEX = 22;

    /**
     * Sizes the value array in the constructor, so it must equal the highest index plus one (22 +
     * 1 = 23). A new column needs a new index, this count raised, and an entry added at the same
     * position in each parallel array.
     */
    public static final int TOTAL_COLUMN_COUNT = 23;
    /**
     * Lists every index from 0 to 22 in ascending order, so entry i is simply i.
     */
    public static final int[] COLUMN_INDEXES = new int[] {
            ID_INDEX, EXTERNAL_ID_INDEX, CHANGE_KEY_INDEX, FOLDER_ID_INDEX, CREATED_INDEX, MODIFIED_INDEX,
            RECEIVED_INDEX, SENT_INDEX, HAS_ATTACHMENT_INDEX, FLAGGED_INDEX, SUBJECT_INDEX, IMMUTABLE_ID_INDEX,
            IMPORTANCE_INDEX, READ_INDEX, DRAFT_INDEX, READ_RECEIPT_REQUESTED_INDEX,
            DELIVERY_RECEIPT_REQUESTED_INDEX, INFERENCE_CLASSIFICATION_INDEX, SIZE_INDEX, FILE_ID_INDEX,
            POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX };

    /**
     * Returned by getIdSuffix.
     */
    public static final String ID_SUFFIX = "OM";

    public static final String TABLE_NAME = "OutlookMessages";
    public static final String ID_COLUMN_NAME = "MessageId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalMessageId";
    public static final String CHANGE_KEY_COLUMN_NAME = "ChangeKey";
    public static final String FOLDER_ID_COLUMN_NAME = "FolderId";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String MODIFIED_COLUMN_NAME = "Modified";
    public static final String RECEIVED_COLUMN_NAME = "Received";
    public static final String SENT_COLUMN_NAME = "Sent";
    public static final String HAS_ATTACHMENT_COLUMN_NAME = "HasAttachment";
    public static final String FLAGGED_COLUMN_NAME = "Flagged";
    public static final String SUBJECT_COLUMN_NAME = "Subject";
    public static final String IMMUTABLE_ID_COLUMN_NAME = "ImmutableId";
    public static final String IMPORTANCE_COLUMN_NAME = "Importance";
    public static final String READ_COLUMN_NAME = "Read";
    public static final String DRAFT_COLUMN_NAME = "Draft";
    public static final String READ_RECEIPT_REQUESTED_COLUMN_NAME = "ReadReceiptRequested";
    public static final String DELIVERY_RECEIPT_REQUESTED_COLUMN_NAME = "DeliveryReceiptRequested";
    public static final String INFERENCE_CLASSIFICATION_COLUMN_NAME = "InferenceClassification";
    public static final String SIZE_COLUMN_NAME = "Size";
    public static final String FILE_ID_COLUMN_NAME = "FileId";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";

    /**
     * Entry i names the database column for index i. For example, SUBJECT_INDEX is 10, and
     * position 10 here is "Subject".
     */
    public static final String[] COLUMN_NAMES = new String[] {
            ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, CHANGE_KEY_COLUMN_NAME, FOLDER_ID_COLUMN_NAME,
            CREATED_COLUMN_NAME, MODIFIED_COLUMN_NAME, RECEIVED_COLUMN_NAME, SENT_COLUMN_NAME,
            HAS_ATTACHMENT_COLUMN_NAME, FLAGGED_COLUMN_NAME, SUBJECT_COLUMN_NAME, IMMUTABLE_ID_COLUMN_NAME,
            IMPORTANCE_COLUMN_NAME, READ_COLUMN_NAME, DRAFT_COLUMN_NAME, READ_RECEIPT_REQUESTED_COLUMN_NAME,
            DELIVERY_RECEIPT_REQUESTED_COLUMN_NAME, INFERENCE_CLASSIFICATION_COLUMN_NAME, SIZE_COLUMN_NAME,
            FILE_ID_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME };
    /**
     * Java class expected in each slot, in index order. The six flag columns are listed as
     * primitive boolean, although their setters take Boolean and so can store null.
     */
    public static final Class<?>[] COLUMN_CLASSES = new Class<?>[] {
            String.class, String.class, String.class, String.class, Timestamp.class, Timestamp.class,
            Timestamp.class, Timestamp.class, boolean.class, boolean.class, String.class, String.class,
            Importance.class, boolean.class, boolean.class, boolean.class, boolean.class,
            InferenceClassification.class, Long.class, String.class, String.class, String.class, Status.class };
    /**
     * JDBC type per column, in index order. Importance and InferenceClassification are held in the
     * row as their own types but are declared VARCHAR here, and Status is declared CHAR. Size
     * pairs Long with BIGINT.
     */
    public static final JDBCType[] COLUMN_TYPES = new JDBCType[] {
            JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.TIMESTAMP,
            JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.BOOLEAN, JDBCType.BOOLEAN,
            JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BOOLEAN, JDBCType.BOOLEAN,
            JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.VARCHAR, JDBCType.BIGINT, JDBCType.VARCHAR,
            JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR };

    /**
     * The primary key is the single column at index 0, "MessageId".
     */
    public static final int[] PRIMARY_INDEXES = new int[] { ID_INDEX };
    /**
     * No column is marked nullable, and NOT_NULL_INDEXES lists all 23, so every column is declared
     * not null. The setters still accept null, so a row can hold nulls that these declarations do
     * not allow.
     */
    public static final int[] NULLABLE_INDEXES = new int[] {};
    public static final int[] NOT_NULL_INDEXES = new int[] {
            ID_INDEX, EXTERNAL_ID_INDEX, CHANGE_KEY_INDEX, FOLDER_ID_INDEX, CREATED_INDEX, MODIFIED_INDEX,
            RECEIVED_INDEX, SENT_INDEX, HAS_ATTACHMENT_INDEX, FLAGGED_INDEX, SUBJECT_INDEX, IMMUTABLE_ID_INDEX,
            IMPORTANCE_INDEX, READ_INDEX, DRAFT_INDEX, READ_RECEIPT_REQUESTED_INDEX,
            DELIVERY_RECEIPT_REQUESTED_INDEX, INFERENCE_CLASSIFICATION_INDEX, SIZE_INDEX, FILE_ID_INDEX,
            POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX };
    /**
     * One entry per column, in index order, with null where a column has no IndexDefinition.
     * Counting through: index 0 is INTERNAL_ID, 1 is EXTERNAL_ID, 3 (folder id) is
     * REFERENCE_INTERNAL_ID, and 19 to 22 are FILE_ID, POINT_ID, CHECKSUM and STATUS.
     */
    public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[] {
            IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, IndexDefinition.REFERENCE_INTERNAL_ID,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            IndexDefinition.FILE_ID, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM,
            IndexDefinition.STATUS };

    /**
     * Starts with 23 empty slots, so every getter returns null, or false for the flags, until its
     * setter is called.
     */
    public MessageRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    /**
     * Each setter stores its argument in its fixed slot. No checks are made here, so null and
     * empty values pass through unchanged.
     */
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

    public void setChangeKey(String changeKey) {
        setColumnValue(CHANGE_KEY_INDEX, changeKey);
    }

    public String getChangeKey() {
        return getGenericColumnValue(CHANGE_KEY_INDEX);
    }

    public void setFolderId(String folderId) {
        setColumnValue(FOLDER_ID_INDEX, folderId);
    }

    public String getFolderId() {
        return getGenericColumnValue(FOLDER_ID_INDEX);
    }

    public void setCreated(Timestamp created) {
        setColumnValue(CREATED_INDEX, created);
    }

    public Timestamp getCreated() {
        return getGenericColumnValue(CREATED_INDEX);
    }

    public void setModified(Timestamp modified) {
        setColumnValue(MODIFIED_INDEX, modified);
    }

    public Timestamp getModified() {
        return getGenericColumnValue(MODIFIED_INDEX);
    }

    public void setReceived(Timestamp received) {
        setColumnValue(RECEIVED_INDEX, received);
    }

    public Timestamp getReceived() {
        return getGenericColumnValue(RECEIVED_INDEX);
    }

    public void setSent(Timestamp sent) {
        setColumnValue(SENT_INDEX, sent);
    }

    public Timestamp getSent() {
        return getGenericColumnValue(SENT_INDEX);
    }

    /**
     * Takes a boxed Boolean, so null can be stored. The matching reader turns null into false.
     */
    public void setHasAttachment(Boolean hasAttachment) {
        setColumnValue(HAS_ATTACHMENT_INDEX, hasAttachment);
    }

    /**
     * Reads the slot and returns true only for a stored Boolean.TRUE. Both an unset slot and an
     * explicit null give false, so false here does not tell whether the value was ever set. The
     * other boolean readers below follow the same rule.
     */
    public boolean hasAttachment() {
        final Object obj = getGenericColumnValue(HAS_ATTACHMENT_INDEX);
        return Objects.nonNull(obj) && (Boolean) obj;
    }

    public void setFlagged(Boolean flagged) {
        setColumnValue(FLAGGED_INDEX, flagged);
    }

    public boolean isFlagged() {
        final Object obj = getGenericColumnValue(FLAGGED_INDEX);
        return Objects.nonNull(obj) && (Boolean) obj;
    }

    public void setSubject(String subject) {
        setColumnValue(SUBJECT_INDEX, subject);
    }

    public String getSubject() {
        return getGenericColumnValue(SUBJECT_INDEX);
    }

    public void setImmutableId(String immutableId) {
        setColumnValue(IMMUTABLE_ID_INDEX, immutableId);
    }

    public String getImmutableId() {
        return getGenericColumnValue(IMMUTABLE_ID_INDEX);
    }

    /**
     * Stored as the Importance object itself, although COLUMN_TYPES declares this column VARCHAR.
     */
    public void setImportance(Importance importance) {
        setColumnValue(IMPORTANCE_INDEX, importance);
    }

    public Importance getImportance() {
        return getGenericColumnValue(IMPORTANCE_INDEX);
    }

    public void setRead(Boolean read) {
        setColumnValue(READ_INDEX, read);
    }

    public boolean isRead() {
        final Object obj = getGenericColumnValue(READ_INDEX);
        return Objects.nonNull(obj) && (Boolean) obj;
    }

    public void setDraft(Boolean draft) {
        setColumnValue(DRAFT_INDEX, draft);
    }

    public boolean isDraft() {
        final Object obj = getGenericColumnValue(DRAFT_INDEX);
        return Objects.nonNull(obj) && (Boolean) obj;
    }

    public void setReadReceiptRequested(Boolean readReceiptRequested) {
        setColumnValue(READ_RECEIPT_REQUESTED_INDEX, readReceiptRequested);
    }

    public boolean isReadReceiptRequested() {
        final Object obj = getGenericColumnValue(READ_RECEIPT_REQUESTED_INDEX);
        return Objects.nonNull(obj) && (Boolean) obj;
    }

    public void setDeliveryReceiptRequested(Boolean deliveryReceiptRequested) {
        setColumnValue(DELIVERY_RECEIPT_REQUESTED_INDEX, deliveryReceiptRequested);
    }

    public boolean isDeliveryReceiptRequested() {
        final Object obj = getGenericColumnValue(DELIVERY_RECEIPT_REQUESTED_INDEX);
        return Objects.nonNull(obj) && (Boolean) obj;
    }

    public void setInferenceClassification(InferenceClassification inferenceClassification) {
        setColumnValue(INFERENCE_CLASSIFICATION_INDEX, inferenceClassification);
    }

    public InferenceClassification getInferenceClassification() {
        return getGenericColumnValue(INFERENCE_CLASSIFICATION_INDEX);
    }

    /**
     * Boxed Long, so the getter can return null for an unset size without unboxing it.
     */
    public void setSize(Long size) {
        setColumnValue(SIZE_INDEX, size);
    }

    public Long getSize() {
        return getGenericColumnValue(SIZE_INDEX);
    }

    public void setFileId(String fileId) {
        setColumnValue(FILE_ID_INDEX, fileId);
    }

    public String getFileId() {
        return getGenericColumnValue(FILE_ID_INDEX);
    }

    public void setPointId(String pointId) {
        setColumnValue(POINT_ID_INDEX, pointId);
    }

    public String getPointId() {
        return getGenericColumnValue(POINT_ID_INDEX);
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
     * These metadata getters return the shared static arrays, not copies, so a change to a
     * returned array is seen by every MessageRow.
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
     * Gives generic row code the key columns, here only index 0.
     */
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

    /**
     * Returns a new, empty row from me(). No values are copied from this instance.
     */
    @Override
    public MessageRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    /**
     * Static factory that returns a fresh row with all 23 slots null.
     */
    public static MessageRow me() {
        return new MessageRow();
    }

}
