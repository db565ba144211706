/*
 * Stores a contact's web address and its kind as two separate strings behind plain accessors;
 * neither value is checked, so any text or null is kept.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

/**
 * A typed web address of a contact, e.g. {"type": "work", "address": "https://..."}.
 */
public class WebSite implements Serializable {

    private static final long serialVersionUID = -1022740806612437286L;

    private String type;

    private String address;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Output comes from ReflectionUtils.asString applied to this object.
     */
    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
