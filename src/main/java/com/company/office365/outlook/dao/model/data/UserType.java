/*
 * Assigns each user kind a one-letter code that Jackson writes instead of the name; ACCEPTED and
 * REJECTED remain as constants but are deprecated.
 */
package com.company.office365.outlook.dao.model.data;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 用户类型。
 *
 */
public enum UserType {
    OWNER('O'),
    MEMBER('M'),
    @Deprecated ACCEPTED('A'),
    @Deprecated REJECTED('R');

    private char id;

    UserType(char id) {
        this.id = id;
    }

    @JsonValue
    public char getId() {
        return id;
    }
}
