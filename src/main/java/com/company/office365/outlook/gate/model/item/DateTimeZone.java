/*
 * Pairs a timestamp with a separate time-zone name. The formatted timestamp itself carries no zone
 * offset.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.sql.Timestamp;

public class DateTimeZone implements Serializable {

    private static final long serialVersionUID = 171824224303527267L;

    /**
     * Pattern: date, literal T, time to milliseconds. Values in another layout fail to parse.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS")
    private Timestamp dateTime;

    /**
     * Free text, not checked against any zone list here.
     */
    private String timeZone;

    public Timestamp getDateTime() {
        return dateTime;
    }

    public void setDateTime(Timestamp dateTime) {
        this.dateTime = dateTime;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
