package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.CalendarAttachmentRow;

import java.util.Collection;
import java.util.List;

/**
 * DAO for calendar attachment rows, fetched singly by id, in bulk by calendar ids, or counted per
 * point.
 */
public interface CalendarAttachmentDao extends BaseOutlookDao<CalendarAttachmentRow> {

    /**
     * Return row from table <b>ms_calendar_attachment</b> by its id.
     *
     * @param attachmentId calendar attachment identifier
     * @return found row
     */
    default CalendarAttachmentRow get(String attachmentId) {
        // A row carrying only the id serves as the lookup key for the inherited get.
        final CalendarAttachmentRow attachmentRow = new CalendarAttachmentRow();
        attachmentRow.setId(attachmentId);
        return get(attachmentRow);
    }

    /**
     * Return rows from table <b>ms_calendar_attachment</b> based on calendar identifiers.
     * If <code>calendarIds</code> is empty will be returned empty {@link List}.
     *
     * @param calendarIds calendar identifiers
     * @return found rows, otherwise empty {@link List}
     * @see #getRows(Collection)
     */
    List<CalendarAttachmentRow> getRows(Collection<String> calendarIds);

    /**
     * Return count of rows from table <b>ms_calendar_attachment</b> which related to
     * point elements.
     *
     * @param pointIds point identifiers
     * @return count of rows
     * @see #getRecursiveCount(List)
     */
    long getRecursiveCount(List<String> pointIds);
}
