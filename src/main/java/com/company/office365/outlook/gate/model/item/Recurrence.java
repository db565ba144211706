/*
 * Joins the two halves of a repeat rule, the pattern and the range, into one object; both are
 * separate beans and either is null when its key is absent, so check each before use.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

/**
 * How an event repeats (pattern) and for how long (range).
 */
public class Recurrence implements Serializable {

    private static final long serialVersionUID = -6911372506236791214L;

    private RecurrencePattern pattern;

    private RecurrenceRange range;

    public RecurrencePattern getPattern() {
        return pattern;
    }

    public void setPattern(RecurrencePattern pattern) {
        this.pattern = pattern;
    }

    public RecurrenceRange getRange() {
        return range;
    }

    public void setRange(RecurrenceRange range) {
        this.range = range;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
