/*
 * Loads mail body rows for a set of message ids through the inherited getRows, returning an empty
 * list for an empty set without querying.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.outlook.dao.MailBodyDao;
import com.company.office365.outlook.dao.model.MailBodyRow;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Mail bodies: implementation of data access operations
 */
@Component
public class MailBodyDaoImpl extends AbstractDao<MailBodyRow> implements MailBodyDao {
    private final static String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/message/body/%s";

    public MailBodyDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public List<MailBodyRow> getRows(Collection<String> messageIds) {
        if (messageIds.isEmpty()) {
            return Collections.emptyList();
        }
        MailBodyRow filter = new MailBodyRow();
        // The filter column is chosen by the name "MessageId" rather than by index, and the whole
        // collection is set as its value.
        filter.setColumnValue("MessageId", messageIds);
        return getRows(filter);
    }
}
