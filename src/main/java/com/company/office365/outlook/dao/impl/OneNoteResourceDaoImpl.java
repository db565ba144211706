/*
 * Registers a DAO for OneNote resource rows that adds no methods of its own; all behaviour comes
 * from AbstractDao, pointed at the one-note/resource script folder.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.outlook.dao.OneNoteResourceDao;
import com.company.office365.outlook.dao.model.OneNoteResourceRow;

import org.springframework.stereotype.Component;

@Component
public class OneNoteResourceDaoImpl extends AbstractDao<OneNoteResourceRow> implements OneNoteResourceDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/one-note/resource/%s";

    public OneNoteResourceDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

}
