/*
 * Lists the kinds of user identity, each written by Jackson as the string from its @JsonValue
 * getter. Constant names and strings differ in places, so match on the string when dealing with
 * external data: PERSONAL_MS_ACCOUNT_USER is written as "personalMicrosoftAccountUser" and
 * AAD_USER as "aadUser".
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

public enum UserIdentityType {

    /**
     * Aad.
     */
    AAD_USER("aadUser"),

    /**
     * On premise aad.
     */
    ON_PREMISE_AAD_USER("onPremiseAadUser"),

    /**
     * Anonymous guest.
     */
    ANONYMOUS_GUEST("anonymousGuest"),

    /**
     * Federated user.
     */
    FEDERATED_USER("federatedUser"),

    /**
     * Personal ms account user.
     */
    PERSONAL_MS_ACCOUNT_USER("personalMicrosoftAccountUser"),

    /**
     * Skype.
     */
    SKYPE_USER("skypeUser"),

    /**
     * Phone.
     */
    PHONE_USER("phoneUser"),

    /**
     * Unknown.
     */
    UNKNOWN_FUTURE_VALUE("unknownFutureValue");

    private String type;

    UserIdentityType(String type) {
        this.type = type;
    }

    @JsonValue
    public String getType() {
        return type;
    }
}
