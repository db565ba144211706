package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ReferenceAttachmentProvider {

    /**
     * Dropbox.
     */
    DROPBOX("dropbox"),

    /**
     * One drive business.
     */
    ONE_DRIVE_BUSINESS("oneDriveBusiness"),

    /**
     * One drive consumer.
     */
    ONE_DRIVE_CONSUMER("oneDriveConsumer"),

    /**
     * Other.
     */
    OTHER("other");

    private final String type;

    ReferenceAttachmentProvider(String type) {
        this.type = type;
    }

    /**
     * Serialized form. The constant names differ from the strings, so "oneDriveBusiness" maps to
     * ONE_DRIVE_BUSINESS.
     */
    @JsonValue
    public String getType() {
        return type;
    }
}
