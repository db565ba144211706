package com.company.core.dao.model.data;

/**
 * Kind of the object a backup protects.
 */
public enum BackupObjectType {
    /**
     * Held in ObjectRow's Type column, which is VARCHAR and required.
     */
    USER_MAILBOX,
    OTHER_MAILBOX,
    O365_TEAMS,
    SHARE_POINT_PERSONAL_SITE,
    SHARE_POINT_NON_PERSONAL_SITE,
    SHARE_POINT_GROUP_SITE
}
