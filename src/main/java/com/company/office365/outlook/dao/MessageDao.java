package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.MailBodyRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

/**
 * DAO for message rows with folder-scoped recursive reads and LIKE searches over subject, body and
 * recipient address.
 */
public interface MessageDao extends OutlookDao<MessageRow> {

    /**
     * Return row from table <b>ms_message</b> by its id.
     *
     * @param messageId message identifier
     * @return found row
     */
    default MessageRow get(String messageId) {
        // A row carrying only the id serves as the lookup key for the inherited get.
        final MessageRow messageRow = new MessageRow();
        messageRow.setId(messageId);
        return get(messageRow);
    }

    /**
     * Return count of rows from table <b>ms_message</b> which related to folder element.
     *
     * @param messageRow {@link MessageRow message row} to look up related rows
     * @return count of rows
     * @see #getRecursiveCount(MessageRow)
     */
    long getRecursiveCount(MessageRow messageRow);

    /**
     * Return list of rows from table <b>ms_message</b> which related to folder element.
     *
     * @param messageRow {@link MessageRow message row} to look up related rows by point-id and
     *                   folder-id
     * @param criteria   {@link DaoCriteria.Builder builder} for pagination and max result parameters
     * @return list of rows
     * @see #getRecursive(MessageRow, DaoCriteria.Builder)
     */
    List<MessageRow> getRecursive(MessageRow messageRow, DaoCriteria.Builder criteria);

    /**
     * Return list of {@link MessageRow rows} based on folder-id and message-id which are
     * related to message element by point-id and folder-id.
     *
     * @param messageRow {@link MessageRow message row} to look up related rows
     * @return list of rows based on reference identifiers
     * @see #getRecursiveByImmutableIds(MessageRow)
     */
    List<MessageRow> getRecursiveByImmutableIds(MessageRow messageRow);

    /**
     * Return list of rows from table <b>ms_message</b> in accordance with {@link RecipientRow row}.
     * Matches try to find with <code>LIKE</code> operator for recipient address and related
     * to message element.
     *
     * @param recipientRow {@link RecipientRow recipient row} to use for searching
     * @param messageRow   row to look up related rows
     * @return list of rows which contains recipient address, otherwise empty {@link List}
     * @see #searchMessages(RecipientRow, MessageRow)
     */
    List<MessageRow> searchMessages(RecipientRow recipientRow, MessageRow messageRow);

    /**
     * Return list of rows from table <b>ms_message</b> in accordance with {@link MailBodyRow row}.
     * Matches try to find with <code>LIKE</code> operator for body and related
     * to message element.
     *
     * @param mailBodyRow {@link MailBodyRow body row} to use for searching
     * @param messageRow  row to look up related rows
     * @return list of rows which contains body, otherwise empty {@link List}
     * @see #searchMessages(MailBodyRow, MessageRow)
     */
    List<MessageRow> searchMessages(MailBodyRow mailBodyRow, MessageRow messageRow);

    /**
     * Return list of rows from table <b>ms_message</b> in accordance with {@link MessageRow row}.
     * Matches try to find with <code>LIKE</code> operator for subject and related to
     * message element.
     *
     * @param messageRow row to use for searching, and look up related rows
     * @return list of rows which contains subjects, otherwise empty {@link List}
     * @see #search(MessageRow)
     */
    List<MessageRow> search(MessageRow messageRow);
}
