/*
 * Spring component that renders a calendar row for logging by passing its id, external id and
 * subject, in that order, to the inherited concat. A null row throws NullPointerException.
 */
package com.company.office365.outlook.log;

import com.company.core.log.Log;
import com.company.office365.outlook.dao.model.CalendarRow;

import org.springframework.stereotype.Component;

@Component
public class LogCalendarRow extends Log<CalendarRow> {

  /**
   * Convert object to string
   *
   * @param calendarRow CalendarRow
   * @return String
   */
  @Override
  public String toString(CalendarRow calendarRow) {
    return concat(calendarRow.getId(), calendarRow.getExternalId(), calendarRow.getSubject());
  }
}
