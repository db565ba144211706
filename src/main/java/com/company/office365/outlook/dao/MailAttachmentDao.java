package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.MailAttachmentRow;

import java.util.Collection;
import java.util.List;

/**
 * DAO for mail attachment rows, fetched singly by id, in bulk by message ids, or counted per
 * message.
 */
public interface MailAttachmentDao extends BaseOutlookDao<MailAttachmentRow> {

    /**
     * Return row from table <b>ms_mail_attachment</b> by its id.
     *
     * @param attachmentId mail attachment identifier
     * @return found row
     */
    default MailAttachmentRow get(String attachmentId) {
        // A row carrying only the id serves as the lookup key for the inherited get.
        final MailAttachmentRow attachmentRow = new MailAttachmentRow();
        attachmentRow.setId(attachmentId);
        return get(attachmentRow);
    }

    /**
     * Return rows from table <b>ms_mail_attachment</b> based on message identifiers.
     * If <code>messageIds</code> is empty will be returned empty {@link List}.
     *
     * @param messageIds message identifiers
     * @return found rows, otherwise empty {@link List}
     * @see #getRows(Collection)
     */
    List<MailAttachmentRow> getRows(Collection<String> messageIds);

    /**
     * Return count of rows from table <b>ms_mail_attachment</b> which related to
     * message element.
     *
     * @param messageIds message identifiers
     * @return count of rows
     * @see #getRecursiveCount(List)
     */
    long getRecursiveCount(List<String> messageIds);
}
