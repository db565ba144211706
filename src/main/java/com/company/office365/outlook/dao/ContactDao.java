package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.ContactRow;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

/**
 * DAO for contact rows with folder-scoped recursive reads and LIKE searches over email addresses
 * and names.
 */
public interface ContactDao extends OutlookDao<ContactRow> {

    /**
     * Return row from table <b>ms_contact</b> by its id.
     *
     * @param peopleId people identifier
     * @return found row
     */
    default ContactRow get(String peopleId) {
        // A row carrying only the id serves as the lookup key for the inherited get.
        final ContactRow peopleRow = new ContactRow();
        peopleRow.setId(peopleId);
        return get(peopleRow);
    }

    /**
     * Return count of rows from table <b>ms_contact</b> which related to folder element.
     *
     * @param contactRow row {@link ContactRow contact row} to look up related rows by
     *                   point-id and folder-id
     * @return count of rows
     * @see #getRecursiveCount(ContactRow)
     */
    long getRecursiveCount(ContactRow contactRow);

    /**
     * Return list of rows from table <b>ms_contact</b> which related to folder element.
     *
     * @param contactRow {@link ContactRow contact row} to look up related rows by point-id and
     *                   folder-id
     * @param criteria   {@link DaoCriteria.Builder builder} for pagination and max result parameters
     * @return list of rows
     * @see #getRecursive(ContactRow, DaoCriteria.Builder)
     */
    List<ContactRow> getRecursive(ContactRow contactRow, DaoCriteria.Builder criteria);

    /**
     * Return list of {@link ContactRow rows} based on immutable identifiers which are
     * related to contact element by point-id and folder-id.
     *
     * @param peopleRow row {@link ContactRow contact row} to look up related rows by point-id
     * @return list of rows based on reference identifiers
     * @see #getRecursiveByImmutableIds(ContactRow)
     */
    List<ContactRow> getRecursiveByImmutableIds(ContactRow peopleRow);

    /**
     * Return list of rows from table <b>ms_contact</b> in accordance with {@link ContactRow contact row}.
     * Matches try to find with <code>LIKE</code> operator for email addresses and related
     * to folder element.
     *
     * @param contactRow row to use for searching, and look up related rows
     * @return list of rows which contains email address, otherwise empty {@link List}
     * @see #searchEmail(ContactRow)
     */
    List<ContactRow> searchEmail(ContactRow contactRow);

    /**
     * Return list of rows from table <b>ms_contact</b> in accordance with {@link ContactRow contact row}.
     * Matches try to find with <code>LIKE</code> operator for names and related
     * to folder element.
     *
     * @param contactRow row to use for searching, and look up related rows
     * @return list of rows which contains name, otherwise empty {@link List}
     * @see #searchName(ContactRow)
     */
    List<ContactRow> searchName(ContactRow contactRow);
}
