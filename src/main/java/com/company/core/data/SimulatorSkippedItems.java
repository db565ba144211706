package com.company.core.data;

/**
 * Test switches of a session (SessionUtil.isSkippedItemsSimulator): each one makes the next Graph page
 * of its item kind fail once as corrupted (408) or not found (404), so the skip paths can be tried.
 */
public class SimulatorSkippedItems {

    private volatile boolean corruptedMessage;
    private volatile boolean corruptedCalendar;
    private volatile boolean corruptedContact;
    private volatile boolean corruptedAttachment;
    private volatile boolean notFoundMessage;
    private volatile boolean notFoundCalendar;
    private volatile boolean notFoundContact;
    private volatile boolean notFoundAttachment;

    public boolean isCorruptedMessage() {
        return corruptedMessage;
    }

    public void setCorruptedMessage(boolean corruptedMessage) {
        this.corruptedMessage = corruptedMessage;
    }

    public boolean isCorruptedCalendar() {
        return corruptedCalendar;
    }

    public void setCorruptedCalendar(boolean corruptedCalendar) {
        this.corruptedCalendar = corruptedCalendar;
    }

    public boolean isCorruptedContact() {
        return corruptedContact;
    }

    public void setCorruptedContact(boolean corruptedContact) {
        this.corruptedContact = corruptedContact;
    }

    public boolean isCorruptedAttachment() {
        return corruptedAttachment;
    }

    public void setCorruptedAttachment(boolean corruptedAttachment) {
        this.corruptedAttachment = corruptedAttachment;
    }

    public boolean isNotFoundMessage() {
        return notFoundMessage;
    }

    public void setNotFoundMessage(boolean notFoundMessage) {
        this.notFoundMessage = notFoundMessage;
    }

    public boolean isNotFoundCalendar() {
        return notFoundCalendar;
    }

    public void setNotFoundCalendar(boolean notFoundCalendar) {
        this.notFoundCalendar = notFoundCalendar;
    }

    public boolean isNotFoundContact() {
        return notFoundContact;
    }

    public void setNotFoundContact(boolean notFoundContact) {
        this.notFoundContact = notFoundContact;
    }

    public boolean isNotFoundAttachment() {
        return notFoundAttachment;
    }

    public void setNotFoundAttachment(boolean notFoundAttachment) {
        this.notFoundAttachment = notFoundAttachment;
    }
}
