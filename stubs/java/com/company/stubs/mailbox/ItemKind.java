// Stand-in for Exchange Online: the kinds of items an in-memory mailbox holds.
package com.company.stubs.mailbox;

/**
 * Kinds of mailbox items. The item class is the Exchange message class an EWS front-end reports;
 * the Graph front-end serves messages, contacts and events and leaves contact groups out, as Graph
 * does.
 */
public enum ItemKind {
    MESSAGE("IPM.Note"),
    CONTACT("IPM.Contact"),
    CONTACT_GROUP("IPM.DistList"),
    EVENT("IPM.Appointment");

    private final String defaultItemClass;

    ItemKind(String defaultItemClass) {
        this.defaultItemClass = defaultItemClass;
    }

    public String getDefaultItemClass() {
        return defaultItemClass;
    }
}
