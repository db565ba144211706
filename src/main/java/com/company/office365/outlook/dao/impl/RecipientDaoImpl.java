/*
 * Reads message recipient rows, adding a lookup that fetches the recipient rows for a set of
 * message IDs in one query.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.outlook.dao.RecipientDao;
import com.company.office365.outlook.dao.model.RecipientRow;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class RecipientDaoImpl extends AbstractDao<RecipientRow> implements RecipientDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/message/recipient/%s";

    public RecipientDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public List<RecipientRow> getRows(Collection<String> messageIds) {
        // An empty collection skips the query and yields an empty list; a null collection throws
        // NullPointerException here.
        if (messageIds.isEmpty()) {
            return Collections.emptyList();
        }
        RecipientRow filter = new RecipientRow();
        // The filter is set by column name rather than by index.
        filter.setColumnValue("MessageId", messageIds);
        return getRows(filter);
    }
}
