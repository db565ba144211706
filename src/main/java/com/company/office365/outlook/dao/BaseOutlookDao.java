/*
 * Common DAO type for Outlook rows, adding nothing to Dao.
 */
package com.company.office365.outlook.dao;

import com.company.core.dao.Dao;
import com.company.product.row.Row;

public interface BaseOutlookDao<T extends Row> extends Dao<T> {
}
