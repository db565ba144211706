/*
 * Reads attendee rows for a set of calendars. It passes the attendee script folder to AbstractDao
 * and queries through a probe row whose column 1 carries the calendar identifiers.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.outlook.dao.AttendeeDao;
import com.company.office365.outlook.dao.model.AttendeeRow;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AttendeeDaoImpl extends AbstractDao<AttendeeRow> implements AttendeeDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/calendar/attendee/%s";

    public AttendeeDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public List<AttendeeRow> getRows(Collection<String> calendarIds) {
        // An empty collection returns an immutable empty list without querying; a null collection
        // throws NullPointerException here.
        if (calendarIds.isEmpty()) {
            return Collections.emptyList();
        }
        final var attendeeRow = new AttendeeRow();
        // column 1 holds the calendar identifier
        attendeeRow.setColumnValue(1, calendarIds);
        return getRows(attendeeRow);
    }
}
