package com.company.core.dao.model.data;

/**
 * Keys of the values a recovery point keeps between runs.
 */
public enum AttributeCode {
    /**
     * Stored in the VARCHAR Code column of PointAttributeRow, which must be set.
     */
    BACKUP_INFO,
    DELTA_BY_LAST_MODIFIED,
    DELTA_LINK,
    ITEM_COUNT,
    ITEM_COUNT_FULL,
    SYNC_STATE
}
