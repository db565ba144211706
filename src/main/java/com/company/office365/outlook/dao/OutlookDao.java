/*
 * Combines the base Outlook DAO with IncrementalBackupDao and declares nothing new.
 */
package com.company.office365.outlook.dao;

import com.company.core.dao.IncrementalBackupDao;
import com.company.product.row.Row;

public interface OutlookDao<T extends Row> extends BaseOutlookDao<T>, IncrementalBackupDao<T> {
}
