/*
 * Tags each attendee kind with a one-letter code that Jackson writes in place of the constant
 * name.
 */
package com.company.office365.outlook.dao.model.data;

import com.fasterxml.jackson.annotation.JsonValue;

public enum AttendeeType {
    REQUIRED('R'),
    OPTIONAL('O'),
    RESOURCE('P');

    private char id;

    AttendeeType(char id) {
        this.id = id;
    }

    @JsonValue
    public char getId() {
        return id;
    }
}
