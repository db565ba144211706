/*
 * Holds one physicalAddress as plain get/set pairs with no checks, so any field a payload lacks
 * stays null, and each field is read and written by its property name.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

/**
 * A Graph physicalAddress. The type ("home", "business" or "other") is set only in the
 * postalAddresses list; the single home/business/otherAddress keys tell it by their name.
 */
public class Address implements Serializable {

    /**
     * Pins the serialized form's version; Address is serialized as part of Serializable answers
     * such as Contact, so a compatible field change alone does not break older streams.
     */
    private static final long serialVersionUID = 2857109842270316445L;

    /**
     * Any string is accepted; nothing here limits it to the three kinds.
     */
    private String type;

    private String street;

    private String city;

    private String state;

    private String postalCode;

    private String countryOrRegion;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountryOrRegion() {
        return countryOrRegion;
    }

    /**
     * Jackson takes the JSON key from this accessor pair, so renaming it changes the key sent and
     * read.
     */
    public void setCountryOrRegion(String countryOrRegion) {
        this.countryOrRegion = countryOrRegion;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
