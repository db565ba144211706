package com.company.office365.outlook.log;

import com.company.core.log.Log;
import com.company.office365.outlook.gate.model.item.Message;

import org.springframework.stereotype.Component;

/**
 * Renders a Message for log output as its id and subject.
 */
@Component
public class LogMessage extends Log<Message> {

  /**
   * Convert object to string
   *
   * @param message Message
   * @return String
   */
  @Override
  public String toString(Message message) {
    return concat(message.getId(), message.getSubject());
  }
}
