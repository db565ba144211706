package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;
import java.util.Objects;

/**
 * For how long a recurring event repeats. Graph types startDate and endDate as a plain date,
 * "yyyy-MM-dd".
 */
public class RecurrenceRange implements Serializable {

    private static final long serialVersionUID = -4183760283215935744L;

    private RecurrenceRangeType type;

    private String startDate;

    private String endDate;

    /**
     * toEwsRecurrence reads this only for a NUMBERED range.
     */
    private Integer numberOfOccurrences;

    private String recurrenceTimeZone;

    public RecurrenceRangeType getType() {
        return type;
    }

    public void setType(RecurrenceRangeType type) {
        this.type = type;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        // Every value goes through toDate, so a stored value never keeps a time part after a space
        // or "T" at index 10.
        this.startDate = toDate(startDate);
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = toDate(endDate);
    }

    public Integer getNumberOfOccurrences() {
        return numberOfOccurrences;
    }

    public void setNumberOfOccurrences(Integer numberOfOccurrences) {
        this.numberOfOccurrences = numberOfOccurrences;
    }

    public String getRecurrenceTimeZone() {
        return recurrenceTimeZone;
    }

    public void setRecurrenceTimeZone(String recurrenceTimeZone) {
        this.recurrenceTimeZone = recurrenceTimeZone;
    }

    /**
     * The EWS converter passes Timestamp.toString(), "yyyy-MM-dd HH:mm:ss.f", which Graph refuses
     * as a date, so only the date part of such a value is kept. A plain date is kept as is.
     */
    private static String toDate(String value) {
        // A 21-character "yyyy-MM-dd HH:mm:ss.f" keeps its first 10 characters. Null, a plain date
        // and anything of 10 characters or fewer pass unchanged.
        if (Objects.nonNull(value) && value.length() > 10
                && (value.charAt(10) == ' ' || value.charAt(10) == 'T')) {
            return value.substring(0, 10);
        }
        return value;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
