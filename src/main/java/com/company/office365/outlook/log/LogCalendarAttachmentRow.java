/*
 * Spring component that renders a calendar attachment row for logging by passing its id and
 * external id, in that order, to the inherited concat. A null row throws NullPointerException
 * first.
 */
package com.company.office365.outlook.log;

import com.company.core.log.Log;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;

import org.springframework.stereotype.Component;

@Component
public class LogCalendarAttachmentRow extends Log<CalendarAttachmentRow> {

  /**
   * Convert object to string
   *
   * @param calendarAttachmentRow CalendarAttachmentRow
   * @return String
   */
  @Override
  public String toString(CalendarAttachmentRow calendarAttachmentRow) {
    return concat(calendarAttachmentRow.getId(), calendarAttachmentRow.getExternalId());
  }
}
