/*
 * Pairs a phone number with its kind as two free strings; nothing checks type against a fixed set,
 * so any value Graph sends is kept as is.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

/**
 * A typed phone number of a contact, e.g. {"type": "home", "number": "..."}.
 */
public class Phone implements Serializable {

    private static final long serialVersionUID = 6723618431986202712L;

    /**
     * A String rather than an enum, so an unfamiliar kind is still read without failing.
     */
    private String type;

    private String number;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
