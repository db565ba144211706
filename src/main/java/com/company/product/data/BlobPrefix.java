package com.company.product.data;

/**
 * Namespace of a stored blob. The prefix starts the blob's file name in the repository, e.g.
 * "office365_mail_content.blob", so blobs of different kinds never collide.
 */
public enum BlobPrefix {
    OFFICE365_MAIL("office365_mail_"),
    OFFICE365_MAIL_ATTACHMENT("office365_mail_attachment_"),
    OFFICE365_CONTACT("office365_contact_"),
    OFFICE365_CONTACT_PHOTO("office365_contact_photo_"),
    OFFICE365_EVENT("office365_event_"),
    OFFICE365_EVENT_ATTACHMENT("office365_event_attachment_"),
    OFFICE365_ONE_NOTE("office365_one_note_"),
    OFFICE365_ONE_NOTE_CONTENT("office365_one_note_content_"),
    OFFICE365_ONE_RESOURCE("office365_one_resource_");

    /**
     * office365_mail_ is itself the start of office365_mail_attachment_ (the same holds for
     * contact, event and one_note). Telling kinds apart by prefix must try the longest one first.
     */
    private final String prefix;

    BlobPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
