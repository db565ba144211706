package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.AttendeeRow;
import com.company.office365.outlook.dao.model.CalendarBodyRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

/**
 * DAO for calendar rows with folder-scoped recursive reads and LIKE searches over subject, body
 * and attendee address.
 */
public interface CalendarDao extends OutlookDao<CalendarRow> {

    /**
     * Return row from table <b>ms_calendar</b> by its id.
     *
     * @param calendarId calendar identifier
     * @return found row
     */
    default CalendarRow get(String calendarId) {
        // A row carrying only the id serves as the lookup key for the inherited get.
        final CalendarRow calendarRow = new CalendarRow();
        calendarRow.setId(calendarId);
        return get(calendarRow);
    }

    /**
     * Return count of rows from table <b>ms_calendar</b> which related to folder element.
     *
     * @param calendarRow {@link CalendarRow row} to look up related rows by point-id and folder-id
     * @return count of rows
     * @see #getRecursiveCount(CalendarRow)
     */
    long getRecursiveCount(CalendarRow calendarRow);

    /**
     * Return list of rows from table <b>ms_calendar</b> which related to folder element.
     *
     * @param calendarRow {@link CalendarRow row} to look up related rows by point-id and folder-id
     * @param criteria    {@link DaoCriteria.Builder builder} for pagination and max result parameters
     * @return list of rows
     * @see #getRecursive(CalendarRow, DaoCriteria.Builder)
     */
    List<CalendarRow> getRecursive(CalendarRow calendarRow, DaoCriteria.Builder criteria);

    /**
     * Return list of {@link CalendarRow rows} based on immutable identifiers which are
     * related to calendar element by point-id and folder-id.
     *
     * @param calendarRow {@link CalendarRow row} to look up related rows by point-id
     * @return list of rows based on reference identifiers
     * @see #getRecursiveByImmutableIds(CalendarRow)
     */
    List<CalendarRow> getRecursiveByImmutableIds(CalendarRow calendarRow);

    /**
     * Return list of rows from table <b>ms_calendar</b> in accordance with {@link AttendeeRow row}.
     * Matches try to find with <code>LIKE</code> operator for attendee address and related
     * to calendar element.
     *
     * @param attendeeRow {@link AttendeeRow attendee row} to use for searching
     * @param calendarRow row to look up related rows
     * @return list of rows which contains attendee address, otherwise empty {@link List}
     * @see #searchCalendars(AttendeeRow, CalendarRow)
     */
    List<CalendarRow> searchCalendars(AttendeeRow attendeeRow, CalendarRow calendarRow);

    /**
     * Return list of rows from table <b>ms_calendar</b> in accordance with {@link CalendarBodyRow row}.
     * Matches try to find with <code>LIKE</code> operator for body and related
     * to calendar element.
     *
     * @param bodyRow     {@link CalendarBodyRow body row} to use for searching
     * @param calendarRow row to look up related rows
     * @return list of rows which contains body, otherwise empty {@link List}
     * @see #searchCalendars(CalendarBodyRow, CalendarRow)
     */
    List<CalendarRow> searchCalendars(CalendarBodyRow bodyRow, CalendarRow calendarRow);

    /**
     * Return list of rows from table <b>ms_calendar</b> in accordance with {@link CalendarRow row}.
     * Matches try to find with <code>LIKE</code> operator for subject and related to
     * calendar element.
     *
     * @param calendarRow row to use for searching, and look up related rows
     * @return list of rows which contains subject, otherwise empty {@link List}
     * @see #search(CalendarRow)
     */
    List<CalendarRow> search(CalendarRow calendarRow);
}
