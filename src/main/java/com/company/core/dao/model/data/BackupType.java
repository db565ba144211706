package com.company.core.dao.model.data;

/**
 * Kind of a recovery point: a full one, or an incremental one on top of its parent point.
 */
public enum BackupType {
    /**
     * A FULL point starts a chain and has a null ParentId.
     */
    FULL,
    INCREMENTAL
}
