/*
 * Carries a proposed start and end for a time change, each as a DateTimeZone value; both are plain
 * bean properties with no checks, so either may be null.
 */
package com.company.office365.outlook.gate.model.item;

public class ProposedNewTime extends BaseResponse {

    private static final long serialVersionUID = -3789838590377048321L;

    private DateTimeZone start;
    private DateTimeZone end;

    public ProposedNewTime() {
    }

    public DateTimeZone getStart() {
        return start;
    }

    public void setStart(DateTimeZone start) {
        this.start = start;
    }

    public DateTimeZone getEnd() {
        return end;
    }

    public void setEnd(DateTimeZone end) {
        this.end = end;
    }
}
