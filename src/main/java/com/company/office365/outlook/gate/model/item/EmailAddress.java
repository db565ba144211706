/*
 * Holds one display name and address pair as a mutable bean; Jackson maps both fields by their
 * names, and either stays null when Graph omits its key.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

/**
 * A Graph emailAddress: the display name and the SMTP address.
 */
public class EmailAddress implements Serializable {

    /**
     * Fixed Java serialization id; keep it unless a field change breaks copies stored earlier.
     */
    private static final long serialVersionUID = -3962021409938377610L;

    private String name;

    private String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
