package com.company.office365.outlook.log;

import com.company.core.log.Log;
import com.company.office365.outlook.dao.model.UserRow;

import org.springframework.stereotype.Component;

/**
 * Renders a user row for logs by local id, external id and display name.
 */
@Component
public class LogUserRow extends Log<UserRow> {

  /**
   * Convert object to string
   *
   * @param userRow UserRow
   * @return String
   */
  @Override
  public String toString(UserRow userRow) {
    return concat(userRow.getId(), userRow.getExternalId(), userRow.getDisplayName());
  }
}
