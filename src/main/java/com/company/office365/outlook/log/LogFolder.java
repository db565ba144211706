package com.company.office365.outlook.log;

import com.company.core.log.Log;
import com.company.office365.outlook.gate.model.item.Folder;

import org.springframework.stereotype.Component;

/**
 * Renders a Folder for log output as its id and display name.
 */
@Component
public class LogFolder extends Log<Folder> {

  /**
   * Convert object to string
   *
   * @param folder Folder
   * @return String
   */
  @Override
  public String toString(Folder folder) {
    return concat(folder.getId(), folder.getDisplayName());
  }
}
