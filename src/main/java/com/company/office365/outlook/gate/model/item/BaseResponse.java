package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * Common part of every Graph answer: the entity id and the "error" object that Graph sends in
 * place of the entity when a call fails.
 */
public class BaseResponse implements Serializable {

    private static final long serialVersionUID = -4455407436137513869L;

    /**
     * Every subclass inherits this "id" key, so none may declare another property under it.
     */
    private String id;

    /**
     * Kept out of JSON here: Folder maps it to "displayName" through its own accessors, while User,
     * Contact and OneNote keep a displayName field of their own, and two properties under one key
     * would clash.
     */
    @JsonIgnore
    private String label;

    /**
     * Resolves to this package's Error, which hides java.lang.Error.
     */
    private Error error;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Never filled from JSON here; it holds only what code or a subclass accessor sets.
     */
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Null on success; set when Graph answered {"error": {...}}.
     */
    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
