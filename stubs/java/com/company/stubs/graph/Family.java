// Stand-in for MS Graph: the three folder/item families of a mailbox as Graph addresses them.
package com.company.stubs.graph;

import com.company.stubs.mailbox.ItemKind;
import com.company.stubs.mailbox.MailFolder;

/**
 * mailFolders/messages, contactFolders/contacts and calendars/events: the item URL segment, the item
 * kind, the folders each one shows and the permission family (Mail.*, Contacts.*, Calendars.*) that
 * guards it.
 */
enum Family {
    MAIL("messages", ItemKind.MESSAGE, "Mail", MailFolder.CLASS_MAIL, "drafts", "#microsoft.graph.message"),
    CONTACT("contacts", ItemKind.CONTACT, "Contacts", MailFolder.CLASS_CONTACT, "contacts", "#microsoft.graph.contact"),
    CALENDAR("events", ItemKind.EVENT, "Calendars", MailFolder.CLASS_CALENDAR, "calendar", "#microsoft.graph.event");

    final String itemSegment;
    final ItemKind kind;
    final String permission;
    final String folderClass;
    /** Distinguished folder that receives items created without a folder in the URL. */
    final String defaultFolder;
    final String odataType;

    Family(String itemSegment, ItemKind kind, String permission, String folderClass,
           String defaultFolder, String odataType) {
        this.itemSegment = itemSegment;
        this.kind = kind;
        this.permission = permission;
        this.folderClass = folderClass;
        this.defaultFolder = defaultFolder;
        this.odataType = odataType;
    }

    /** Whether Graph shows this folder among the family's folders. */
    boolean holds(MailFolder folder) {
        return switch (this) {
            case MAIL -> folder.isMailFolder();
            case CONTACT -> folder.isContactFolder();
            case CALENDAR -> folder.isCalendarFolder();
        };
    }

    static Family ofKind(ItemKind kind) {
        for (Family f : values()) {
            if (f.kind == kind) {
                return f;
            }
        }
        return null;
    }
}
