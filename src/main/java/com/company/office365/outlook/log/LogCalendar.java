package com.company.office365.outlook.log;

import com.company.core.log.Log;
import com.company.office365.outlook.gate.model.item.Calendar;

import org.springframework.stereotype.Component;

/**
 * Renders a Calendar for log output as its id and subject, joined by the inherited concat.
 */
@Component
public class LogCalendar extends Log<Calendar> {

  /**
   * Convert object to string
   *
   * @param calendar Calendar
   * @return String
   */
  @Override
  public String toString(Calendar calendar) {
    return concat(calendar.getId(), calendar.getSubject());
  }
}
