package com.company.core.dao.model.data;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * State of a stored row in its recovery point. The letter is the value kept in the row's Status column.
 */
public enum Status {
    ACTIVE('A'),
    MODIFY('M'),
    DELETE('D');

    private final char id;

    Status(char id) {
        this.id = id;
    }

    /**
     * Jackson writes the letter, e.g. DELETE as "D", instead of the name.
     */
    @JsonValue
    public char getId() {
        return id;
    }
}
