/*
 * Spring component that renders a message row for logging by passing its id, external id and
 * subject, in that order, to the inherited concat.
 */
package com.company.office365.outlook.log;

import com.company.core.log.Log;
import com.company.office365.outlook.dao.model.MessageRow;

import org.springframework.stereotype.Component;

@Component
public class LogMessageRow extends Log<MessageRow> {

  /**
   * Convert object to string
   *
   * @param messageRow MessageRow
   * @return String
   */
  @Override
  public String toString(MessageRow messageRow) {
    return concat(messageRow.getId(), messageRow.getExternalId(), messageRow.getSubject());
  }
}
