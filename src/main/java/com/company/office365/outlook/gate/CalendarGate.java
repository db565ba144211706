/*
 * Calendar gate type with path segments for events, calendar views, delta queries and permanent
 * deletion.
 */
package com.company.office365.outlook.gate;

import com.company.office365.outlook.gate.model.item.Calendar;

public interface CalendarGate extends Office365Gate<Calendar> {

    String EVENT_PATH = "events";

    String VIEW_PATH = "calendarView";

    String DELTA_PATH = "delta";

    String PERMANENT_DELETE_PATH = "permanentDelete";
}
