/*
 * Maps each recipient role to a distinct one-letter code that Jackson serializes in place of the
 * name, so CC becomes 'C'.
 */
package com.company.office365.outlook.dao.model.data;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 接受者类型。
 *
 */
public enum RecipientType {
    SENDER('S'),
    BCC('B'),
    FROM('F'),
    CC('C'),
    TO('T');

    private char id;

    RecipientType(char id) {
        this.id = id;
    }

    @JsonValue
    public char getId() {
        return id;
    }
}
