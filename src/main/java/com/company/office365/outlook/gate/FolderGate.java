/*
 * Folder gate type with path segments for mail, contact and calendar folders, their child folders,
 * and delta queries.
 */
package com.company.office365.outlook.gate;

import com.company.office365.outlook.gate.model.item.Folder;

public interface FolderGate extends Office365Gate<Folder> {

    String MAIL_FOLDERS_PATH = "mailFolders";
    String CONTACT_FOLDERS_PATH = "contactFolders";
    String CHILD_FOLDERS_PATH = "childFolders";
    String CALENDAR_PATH = "calendars";
    String DELTA_PATH = "delta";
}
