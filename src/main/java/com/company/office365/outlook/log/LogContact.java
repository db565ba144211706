package com.company.office365.outlook.log;

import com.company.core.log.Log;
import com.company.office365.outlook.gate.model.item.Contact;

import org.springframework.stereotype.Component;

/**
 * Renders a Contact for log output as its id and display name.
 */
@Component
public class LogContact extends Log<Contact> {

  /**
   * Convert object to string
   *
   * @param contact Contact
   * @return String
   */
  @Override
  public String toString(Contact contact) {
    return concat(contact.getId(), contact.getDisplayName());
  }
}
