/*
 * Spring component that renders a contact row for logging by passing its id, external id and
 * display name, in that order, to the inherited concat.
 */
package com.company.office365.outlook.log;

import com.company.core.log.Log;
import com.company.office365.outlook.dao.model.ContactRow;

import org.springframework.stereotype.Component;

@Component
public class LogContactRow extends Log<ContactRow> {

  /**
   * Convert object to string
   *
   * @param contactRow ContactRow
   * @return String
   */
  @Override
  public String toString(ContactRow contactRow) {
    return concat(contactRow.getId(), contactRow.getExternalId(), contactRow.getDisplayName());
  }
}
