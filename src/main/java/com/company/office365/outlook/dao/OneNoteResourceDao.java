/*
 * OneNote resource DAO that inherits every operation from OutlookDao and adds none.
 */
package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.OneNoteResourceRow;

public interface OneNoteResourceDao extends OutlookDao<OneNoteResourceRow> {
}
