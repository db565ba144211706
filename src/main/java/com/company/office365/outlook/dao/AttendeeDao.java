package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.AttendeeRow;

import java.util.Collection;
import java.util.List;

/**
 * DAO for attendee rows, looked up in bulk by the calendar identifiers they belong to.
 */
public interface AttendeeDao extends BaseOutlookDao<AttendeeRow> {

    /**
     * Return rows from table <b>ms_attendee</b> based on calendar identifiers.
     * If <code>calendarIds</code> is empty will be returned empty {@link List}.
     *
     * @param calendarIds calendar identifiers
     * @return found rows, otherwise empty {@link List}
     * @see #getRows(Collection)
     */
    List<AttendeeRow> getRows(Collection<String> calendarIds);

}
