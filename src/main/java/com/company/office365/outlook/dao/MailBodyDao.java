package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.MailBodyRow;

import java.util.Collection;
import java.util.List;

/**
 * DAO for mail body rows, fetched in bulk by the message identifiers they belong to.
 */
public interface MailBodyDao extends BaseOutlookDao<MailBodyRow> {

    /**
     * Return rows from table <b>ms_mail_body</b> based on message identifiers.
     * If <code>messageIds</code> is empty will be returned empty {@link List}.
     *
     * @param messageIds message identifiers
     * @return found rows, otherwise empty {@link List}
     * @see #getRows(Collection)
     */
    List<MailBodyRow> getRows(Collection<String> messageIds);
}
