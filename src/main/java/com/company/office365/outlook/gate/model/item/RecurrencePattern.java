/*
 * Holds the repeat rule as a mutable bean whose meaningful fields depend on type; fields the type
 * does not use hold 0 in the int fields and null in the others.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;
import java.util.List;

/**
 * The repeat rule of a recurring event. Graph sends 0 for the month and day of month when the
 * type does not use them.
 */
public class RecurrencePattern implements Serializable {

    private static final long serialVersionUID = 7700936129437001187L;

    /**
     * Null until set or read; it decides which of the fields below carry meaning.
     */
    private RecurrencePatternType type;

    /**
     * A primitive, so a pattern read without an interval holds 0.
     */
    private int interval;

    /**
     * Null when the converter has no month to give.
     */
    private Integer month;

    /**
     * A primitive int, unlike month, so an unused value and a missing value both read as 0 and
     * cannot be told apart.
     */
    private int dayOfMonth;

    /**
     * Can hold the EWS day groups of DayOfTheWeek, which Graph rejects, so they must be replaced
     * before the event is sent.
     */
    private List<DayOfTheWeek> daysOfWeek;

    private DayOfTheWeek firstDayOfWeek;

    private DayOfTheWeekIndex index;

    public RecurrencePatternType getType() {
        return type;
    }

    public void setType(RecurrencePatternType type) {
        this.type = type;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public Integer getMonth() {
        return month;
    }

    public void setMonth(Integer month) {
        this.month = month;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public List<DayOfTheWeek> getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(List<DayOfTheWeek> daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public DayOfTheWeek getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    public void setFirstDayOfWeek(DayOfTheWeek firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    public DayOfTheWeekIndex getIndex() {
        return index;
    }

    public void setIndex(DayOfTheWeekIndex index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
