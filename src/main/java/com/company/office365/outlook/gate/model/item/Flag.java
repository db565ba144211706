/*
 * Follow-up flag on an item. It holds a status and three dated points, each a DateTimeZone with
 * its own zone name.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

public class Flag implements Serializable {

    private static final long serialVersionUID = -8072984072897648116L;

    /**
     * Each of the three dates may be null, independently of flagStatus. Nothing here ties them
     * together.
     */
    private DateTimeZone completedDateTime;

    private DateTimeZone dueDateTime;

    /**
     * Serialized through FlagStatus's JsonValue string.
     */
    private FlagStatus flagStatus;

    private DateTimeZone startDateTime;

    public DateTimeZone getCompletedDateTime() {
        return completedDateTime;
    }

    public void setCompletedDateTime(DateTimeZone completedDateTime) {
        this.completedDateTime = completedDateTime;
    }

    public DateTimeZone getDueDateTime() {
        return dueDateTime;
    }

    public void setDueDateTime(DateTimeZone dueDateTime) {
        this.dueDateTime = dueDateTime;
    }

    public FlagStatus getFlagStatus() {
        return flagStatus;
    }

    public void setFlagStatus(FlagStatus flagStatus) {
        this.flagStatus = flagStatus;
    }

    public DateTimeZone getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(DateTimeZone startDateTime) {
        this.startDateTime = startDateTime;
    }

    /**
     * Delegates to ReflectionUtils.asString, matching the other models.
     */
    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
