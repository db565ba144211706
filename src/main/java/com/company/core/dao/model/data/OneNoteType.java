package com.company.core.dao.model.data;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kind of a stored OneNote item. The letter is the value kept in the row's Type column.
 */
public enum OneNoteType {
    NOTEBOOKS('N'),
    SECTIONS('S'),
    PAGES('P');

    private final char id;

    OneNoteType(char id) {
        this.id = id;
    }

    /**
     * Jackson writes the letter, e.g. PAGES as "P", instead of the name.
     */
    @JsonValue
    public char getId() {
        return id;
    }
}
