package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ReferenceAttachmentPermission {

    /**
     * View.
     */
    VIEW("view"),

    /**
     * Edit.
     */
    EDIT("edit"),

    /**
     * Organization view.
     */
    ORGANIZATION_VIEW("organizationView"),

    /**
     * Organization edit.
     */
    ORGANIZATION_EDIT("organizationEdit"),

    /**
     * Anonymous view.
     */
    ANONYMOUS_VIEW("anonymousView"),

    /**
     * Anonymous edit.
     */
    ANONYMOUS_EDIT("anonymousEdit"),

    /**
     * Other.
     */
    OTHER("other");

    private final String type;

    ReferenceAttachmentPermission(String type) {
        this.type = type;
    }

    /**
     * Jackson maps constants by this camel-case string, not by the constant name. Keep the strings
     * stable, because changing one breaks matching with existing JSON.
     */
    @JsonValue
    public String getType() {
        return type;
    }
}
