package com.company.product.row;

/**
 * Shared role of a column, declared per row class in its COMMON_INDEXES array. Generic framework
 * code uses it to find the id, external id, parent reference, point, file, checksum or status
 * column of any table without knowing the table.
 */
public enum IndexDefinition {
    /** The row's own id, always the primary key. */
    INTERNAL_ID,
    /** Id of the item in the source system (mailbox, directory). */
    EXTERNAL_ID,
    /** Internal id of the parent row (message of an attachment, folder of a message). */
    REFERENCE_INTERNAL_ID,
    /** Id of the recovery point the row belongs to. */
    POINT_ID,
    /** Digest of the columns that make up the item's content. */
    CHECKSUM,
    /** Active / modified / deleted state of the row in its point. */
    STATUS,
    /** Name of the blob holding the row's content. */
    FILE_ID
}
