/*
 * Gives each folder kind a distinct one-letter code, exposed by getId and used by Jackson as the
 * serialized form, so CALENDAR becomes 'E'.
 */
package com.company.office365.outlook.dao.model.data;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 邮件目录类型。
 *
 */
public enum FolderType {
    MAIL('M'),
    CONTACT('C'),
    IN_PLACE('A'),
    CALENDAR('E'),
    PUBLIC_FOLDER('P'),
    IN_PLACE_HOLD('H'),
    CONTACT_GROUP('G'),
    LITIGATION_HOLD('L');

    private final char id;

    FolderType(char id) {
        this.id = id;
    }

    @JsonValue
    public char getId() {
        return id;
    }
}
