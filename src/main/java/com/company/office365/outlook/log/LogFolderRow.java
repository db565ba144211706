/*
 * Spring component that renders a folder row for logging by passing its id, external id, display
 * name and type, in that order, to the inherited concat.
 */
package com.company.office365.outlook.log;

import com.company.core.log.Log;
import com.company.office365.outlook.dao.model.FolderRow;

import org.springframework.stereotype.Component;

@Component
public class LogFolderRow extends Log<FolderRow> {

  /**
   * Convert object to string
   *
   * @param folderRow FolderRow
   * @return String
   */
  @Override
  public String toString(FolderRow folderRow) {
    return concat(folderRow.getId(), folderRow.getExternalId(), folderRow.getDisplayName(),
        folderRow.getType());
  }
}
