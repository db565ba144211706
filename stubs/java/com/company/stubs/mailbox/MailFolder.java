// Stand-in for Exchange Online: one folder of an in-memory mailbox.
package com.company.stubs.mailbox;

import java.util.Locale;

/**
 * A folder of the mailbox tree. Mail, contact and calendar folders live in one tree, as in
 * Exchange; the folder class tells them apart and each front-end shows the ones it serves.
 */
public final class MailFolder {

    public static final String CLASS_MAIL = "IPF.Note";
    public static final String CLASS_CONTACT = "IPF.Contact";
    public static final String CLASS_CALENDAR = "IPF.Appointment";

    private final String id;
    private final String parentId;
    private String displayName;
    private String folderClass;
    private final String wellKnownName;
    private boolean hidden;
    private String changeKey;

    public MailFolder(String id, String parentId, String displayName, String folderClass, String wellKnownName) {
        this.id = id;
        this.parentId = parentId;
        this.displayName = displayName;
        this.folderClass = folderClass == null ? CLASS_MAIL : folderClass;
        // Distinguished names are matched case-insensitively by both Graph and EWS.
        this.wellKnownName = wellKnownName == null ? null : wellKnownName.toLowerCase(Locale.ROOT);
    }

    public String getId() {
        return id;
    }

    /** Id of the parent folder, null for the root of the tree. */
    public String getParentId() {
        return parentId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** Exchange folder class, e.g. IPF.Note; an empty string for folders without one. */
    public String getFolderClass() {
        return folderClass;
    }

    public void setFolderClass(String folderClass) {
        this.folderClass = folderClass;
    }

    /** Lower-case distinguished name (inbox, msgfolderroot, ...) or null. */
    public String getWellKnownName() {
        return wellKnownName;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getChangeKey() {
        return changeKey;
    }

    public void setChangeKey(String changeKey) {
        this.changeKey = changeKey;
    }

    /** Mail folders are those of class IPF.Note or its sub-classes, or of no class. */
    public boolean isMailFolder() {
        return folderClass.isEmpty() || folderClass.equals(CLASS_MAIL) || folderClass.startsWith(CLASS_MAIL + ".");
    }

    public boolean isContactFolder() {
        return folderClass.startsWith(CLASS_CONTACT);
    }

    public boolean isCalendarFolder() {
        return folderClass.startsWith(CLASS_CALENDAR);
    }

    @Override
    public String toString() {
        return "MailFolder{" + id + ", " + displayName + ", " + folderClass + "}";
    }
}
