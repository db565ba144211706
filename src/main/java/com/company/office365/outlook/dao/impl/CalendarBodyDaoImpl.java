/*
 * Reads calendar body rows for a set of calendar identifiers. It passes the body script folder to
 * AbstractDao and queries through a probe row with column 1 set to those identifiers.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.outlook.dao.CalendarBodyDao;
import com.company.office365.outlook.dao.model.CalendarBodyRow;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CalendarBodyDaoImpl extends AbstractDao<CalendarBodyRow>
        implements CalendarBodyDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/calendar/body/%s";

    public CalendarBodyDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public List<CalendarBodyRow> getRows(Collection<String> calendarIds) {
        // Empty input returns an immutable empty list with no query; null input throws
        // NullPointerException.
        if (calendarIds.isEmpty()) {
            return Collections.emptyList();
        }
        final var bodyRow = new CalendarBodyRow();
        // column 1 holds the calendar identifier
        bodyRow.setColumnValue(1, calendarIds);
        return getRows(bodyRow);
    }
}
