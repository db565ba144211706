/*
 * Holds the details of one warning: where it happened, ids, source object, system error code,
 * description, time and an online flag. Each setter stores its value and returns the same object,
 * so all values can be set in one chained expression. Only the source object and the description
 * have getters here.
 */
package com.company.controller.data;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Details of a warning, handed to SessionFactory.addWarning(NotificationService.ID, ExtendedInfo).
 * Filled through fluent setters; the getters are read by the framework.
 */
public class ExtendedInfo implements Serializable {

    /**
     * A fixed version id lets Java serialization read back a stored instance after compatible
     * field changes.
     */
    private static final long serialVersionUID = 1L;

    private String location;
    private String internalId;
    private String sourceObject;
    private String systemErrorCode;
    private String errorDescription;
    /**
     * Joda DateTime is Serializable, so this field does not stop the whole object from being
     * serialized.
     */
    private DateTime dateTime;
    /**
     * Stays false unless setOnline(true) is called.
     */
    private boolean online;

    public ExtendedInfo setLocation(String location) {
        this.location = location;
        return this;
    }

    public ExtendedInfo setInternalId(String internalId) {
        this.internalId = internalId;
        return this;
    }

    public ExtendedInfo setSourceObject(String sourceObject) {
        this.sourceObject = sourceObject;
        return this;
    }

    public ExtendedInfo setSystemErrorCode(String systemErrorCode) {
        this.systemErrorCode = systemErrorCode;
        return this;
    }

    public ExtendedInfo setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
        return this;
    }

    public ExtendedInfo setDateTime(DateTime dateTime) {
        this.dateTime = dateTime;
        return this;
    }

    /** Marks a warning that is shown while the job still runs. */
    public ExtendedInfo setOnline(boolean online) {
        this.online = online;
        return this;
    }

    public String getSourceObject() {
        return sourceObject;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
