package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.RecipientRow;

import java.util.Collection;
import java.util.List;

/**
 * DAO for recipient rows, fetched in bulk by the message identifiers they belong to.
 */
public interface RecipientDao extends BaseOutlookDao<RecipientRow> {

    /**
     * Return rows from table <b>ms_recipient</b> based on message identifiers.
     * If <code>messageIds</code> is empty will be returned empty {@link List}.
     *
     * @param messageIds message identifiers
     * @return found rows, otherwise empty {@link List}
     * @see #getRows(Collection)
     */
    List<RecipientRow> getRows(Collection<String> messageIds);
}
