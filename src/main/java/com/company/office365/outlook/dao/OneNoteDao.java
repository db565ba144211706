package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

/**
 * DAO for OneNote rows, read singly by id or recursively within a folder.
 */
public interface OneNoteDao extends OutlookDao<OneNoteRow> {

    /**
     * Return row from table <b>ms_note</b> by its id.
     *
     * @param oneNoteId OneNote identifier
     * @return found row
     */
    default OneNoteRow get(String oneNoteId) {
        // A row carrying only the id serves as the lookup key for the inherited get.
        final OneNoteRow oneNoteRow = new OneNoteRow();
        oneNoteRow.setId(oneNoteId);
        return get(oneNoteRow);
    }

    /**
     * Return list of rows from table <b>ms_note</b> which related to folder element.
     *
     * @param oneNoteRow {@link OneNoteRow OneNote row} to look up related rows by point-id and
     *                   folder-id
     * @param criteria   {@link DaoCriteria.Builder builder} for pagination and max result parameters
     * @return list of rows
     * @see #getRecursive(OneNoteRow, DaoCriteria.Builder)
     */
    List<OneNoteRow> getRecursive(OneNoteRow oneNoteRow, DaoCriteria.Builder criteria);
}
