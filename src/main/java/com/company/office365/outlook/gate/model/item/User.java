/*
 * Holds a user's profile as plain properties that callers fill through the setters and read
 * through the getters. No setter checks or converts its value, so null or empty text is stored
 * exactly as given. Every field is independent of the others: nothing is derived from another
 * field or checked against it.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.util.List;

/**
 * A Graph user. It also serves as the user part of an identity set, which is where
 * userIdentityType comes from (Application adds applicationIdentityType the same way).
 */
public class User extends BaseResponse {

    private static final long serialVersionUID = 3390251853722412945L;

    private String displayName;

    /**
     * Kept apart from mail, and neither is filled from the other, so one of them may be null while
     * the other is set.
     */
    private String userPrincipalName;

    private String mail;

    private String givenName;

    private String surname;

    private String jobTitle;

    private String mobilePhone;

    private String officeLocation;

    private String preferredLanguage;

    /**
     * The setter stores the given list reference and the getter returns it, so a caller that
     * changes the returned list changes this object too.
     */
    private List<AssignedLicense> assignedLicenses;

    /**
     * Stays null unless a caller sets it; no other member reads it.
     */
    private UserIdentityType userIdentityType;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public void setUserPrincipalName(String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getOfficeLocation() {
        return officeLocation;
    }

    public void setOfficeLocation(String officeLocation) {
        this.officeLocation = officeLocation;
    }

    public String getPreferredLanguage() {
        return preferredLanguage;
    }

    public void setPreferredLanguage(String preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
    }

    public List<AssignedLicense> getAssignedLicenses() {
        return assignedLicenses;
    }

    public void setAssignedLicenses(List<AssignedLicense> assignedLicenses) {
        this.assignedLicenses = assignedLicenses;
    }

    public UserIdentityType getUserIdentityType() {
        return userIdentityType;
    }

    public void setUserIdentityType(UserIdentityType userIdentityType) {
        this.userIdentityType = userIdentityType;
    }

    /**
     * Delegates to ReflectionUtils.asString instead of listing the fields by hand.
     */
    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
