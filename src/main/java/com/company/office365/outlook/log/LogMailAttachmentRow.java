/*
 * Spring component that renders a mail attachment row for logging by passing its id and external
 * id, in that order, to the inherited concat. A null row throws NullPointerException.
 */
package com.company.office365.outlook.log;

import com.company.core.log.Log;
import com.company.office365.outlook.dao.model.MailAttachmentRow;

import org.springframework.stereotype.Component;

@Component
public class LogMailAttachmentRow extends Log<MailAttachmentRow> {

  /**
   * Convert object to string
   *
   * @param mailAttachmentRow MailAttachmentRow
   * @return String
   */
  @Override
  public String toString(MailAttachmentRow mailAttachmentRow) {
    return concat(mailAttachmentRow.getId(), mailAttachmentRow.getExternalId());
  }
}
