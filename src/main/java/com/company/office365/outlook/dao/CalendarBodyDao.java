package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.CalendarBodyRow;

import java.util.Collection;
import java.util.List;

/**
 * DAO for calendar body rows, fetched in bulk by the calendar identifiers they belong to.
 */
public interface CalendarBodyDao extends BaseOutlookDao<CalendarBodyRow> {

    /**
     * Return rows from table <b>ms_calendar_body</b> based on calendar identifiers.
     * If <code>calendarIds</code> is empty will be returned empty {@link List}.
     *
     * @param calendarIds calendar identifiers
     * @return found rows, otherwise empty {@link List}
     * @see #getRows(Collection)
     */
    List<CalendarBodyRow> getRows(Collection<String> calendarIds);
}
