/*
 * Model for a calendar event, built on the fields of Message. Several Java names differ from their
 * JSON keys because the service sends both a flag and an object under similar names. For example,
 * "organizer" holds a Contact, so the Boolean flag is bound to "isOrganizer". Start and end each
 * carry their own DateTimeZone. defaultTimeZone stays outside JSON entirely.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;
import java.util.List;

public class Calendar extends Message {

    private static final long serialVersionUID = -8792382184849081547L;

    private String transactionId;

    private String originalStartTimeZone;

    private String originalEndTimeZone;

    private String uid;

    private Integer reminderMinutesBeforeStart;

    /**
     * Binds the Boolean to the "isReminderOn" key. Without this, Jackson would look for
     * "reminderOn".
     */
    @JsonProperty("isReminderOn")
    private Boolean reminderOn;

    private Sensitivity sensitivity;

    /**
     * The "is" prefix exists only in JSON. The field and its accessors omit it.
     */
    @JsonProperty("isAllDay")
    private Boolean allDay;

    @JsonProperty("isCancelled")
    private Boolean cancelled;

    /**
     * Must stay mapped to "isOrganizer", because the "organizer" key is taken by eventOrganizer
     * below. Two properties under one name would clash.
     */
    @JsonProperty("isOrganizer")
    private Boolean organizer;

    private Boolean hideAttendees;

    private Boolean responseRequested;

    private String seriesMasterId;

    private ShowAs showAs;

    /**
     * Bound to "type" so the event kind reads from that key while the Java name stays descriptive.
     */
    @JsonProperty("type")
    private EventType eventType;

    private String onlineMeetingUrl;

    /**
     * Paired with onlineMeetingInfo. This Boolean takes "isOnlineMeeting" because "onlineMeeting"
     * is the detail object.
     */
    @JsonProperty("isOnlineMeeting")
    private Boolean onlineMeeting;

    private OnlineMeetingProvider onlineMeetingProvider;

    private Boolean allowNewTimeProposals;

    private String occurrenceId;

    private String iCalUId;

    /**
     * Start and end each hold a timestamp plus a zone name, so each can be in its own zone.
     */
    private DateTimeZone start;

    private DateTimeZone end;

    private Location location;

    /**
     * Receives the JSON "organizer" object. The Boolean flag uses "isOrganizer" instead.
     */
    @JsonProperty("organizer")
    private Contact eventOrganizer;

    private List<Contact> attendees;

    /**
     * Kept apart from location, so an event can expose one main location and a list of all of
     * them.
     */
    private List<Location> locations;

    /**
     * Uses whole seconds with no fractional part or offset, unlike DateTimeZone.dateTime, which
     * includes milliseconds.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Timestamp originalStart;

    private Recurrence recurrence;

    private ResponseStatus responseStatus;

    /**
     * Receives the "onlineMeeting" object, which is why the Boolean onlineMeeting is renamed.
     */
    @JsonProperty("onlineMeeting")
    private OnlineMeetingInfo onlineMeetingInfo;

    /**
     * Excluded from JSON in both directions, so it holds only what code sets on this object.
     */
    @JsonIgnore
    private String defaultTimeZone;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getOriginalStartTimeZone() {
        return originalStartTimeZone;
    }

    public void setOriginalStartTimeZone(String originalStartTimeZone) {
        this.originalStartTimeZone = originalStartTimeZone;
    }

    public String getOriginalEndTimeZone() {
        return originalEndTimeZone;
    }

    public void setOriginalEndTimeZone(String originalEndTimeZone) {
        this.originalEndTimeZone = originalEndTimeZone;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Integer getReminderMinutesBeforeStart() {
        return reminderMinutesBeforeStart;
    }

    public void setReminderMinutesBeforeStart(Integer reminderMinutesBeforeStart) {
        this.reminderMinutesBeforeStart = reminderMinutesBeforeStart;
    }

    public Boolean getReminderOn() {
        return reminderOn;
    }

    public void setReminderOn(Boolean reminderOn) {
        this.reminderOn = reminderOn;
    }

    public Sensitivity getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(Sensitivity sensitivity) {
        this.sensitivity = sensitivity;
    }

    public Boolean getAllDay() {
        return allDay;
    }

    public void setAllDay(Boolean allDay) {
        this.allDay = allDay;
    }

    public Boolean getCancelled() {
        return cancelled;
    }

    public void setCancelled(Boolean cancelled) {
        this.cancelled = cancelled;
    }

    public Boolean getOrganizer() {
        return organizer;
    }

    public void setOrganizer(Boolean organizer) {
        this.organizer = organizer;
    }

    public Boolean getHideAttendees() {
        return hideAttendees;
    }

    public void setHideAttendees(Boolean hideAttendees) {
        this.hideAttendees = hideAttendees;
    }

    public Boolean getResponseRequested() {
        return responseRequested;
    }

    public void setResponseRequested(Boolean responseRequested) {
        this.responseRequested = responseRequested;
    }

    public String getSeriesMasterId() {
        return seriesMasterId;
    }

    public void setSeriesMasterId(String seriesMasterId) {
        this.seriesMasterId = seriesMasterId;
    }

    public ShowAs getShowAs() {
        return showAs;
    }

    public void setShowAs(ShowAs showAs) {
        this.showAs = showAs;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public String getOnlineMeetingUrl() {
        return onlineMeetingUrl;
    }

    public void setOnlineMeetingUrl(String onlineMeetingUrl) {
        this.onlineMeetingUrl = onlineMeetingUrl;
    }

    public Boolean getOnlineMeeting() {
        return onlineMeeting;
    }

    public void setOnlineMeeting(Boolean onlineMeeting) {
        this.onlineMeeting = onlineMeeting;
    }

    public OnlineMeetingProvider getOnlineMeetingProvider() {
        return onlineMeetingProvider;
    }

    public void setOnlineMeetingProvider(OnlineMeetingProvider onlineMeetingProvider) {
        this.onlineMeetingProvider = onlineMeetingProvider;
    }

    public Boolean getAllowNewTimeProposals() {
        return allowNewTimeProposals;
    }

    public void setAllowNewTimeProposals(Boolean allowNewTimeProposals) {
        this.allowNewTimeProposals = allowNewTimeProposals;
    }

    public String getOccurrenceId() {
        return occurrenceId;
    }

    public void setOccurrenceId(String occurrenceId) {
        this.occurrenceId = occurrenceId;
    }

    /**
     * The lowercase i after "get" keeps the bean property name equal to the field name iCalUId.
     */
    public String getiCalUId() {
        return iCalUId;
    }

    public void setiCalUId(String iCalUId) {
        this.iCalUId = iCalUId;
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

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Returns the organizer contact. getOrganizer returns the Boolean flag instead.
     */
    public Contact getEventOrganizer() {
        return eventOrganizer;
    }

    public void setEventOrganizer(Contact eventOrganizer) {
        this.eventOrganizer = eventOrganizer;
    }

    public List<Contact> getAttendees() {
        return attendees;
    }

    public void setAttendees(List<Contact> attendees) {
        this.attendees = attendees;
    }

    public List<Location> getLocations() {
        return locations;
    }

    public void setLocations(List<Location> locations) {
        this.locations = locations;
    }

    public Timestamp getOriginalStart() {
        return originalStart;
    }

    public void setOriginalStart(Timestamp originalStart) {
        this.originalStart = originalStart;
    }

    public Recurrence getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(Recurrence recurrence) {
        this.recurrence = recurrence;
    }

    public ResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(ResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

    public OnlineMeetingInfo getOnlineMeetingInfo() {
        return onlineMeetingInfo;
    }

    public void setOnlineMeetingInfo(OnlineMeetingInfo onlineMeetingInfo) {
        this.onlineMeetingInfo = onlineMeetingInfo;
    }

    public String getDefaultTimeZone() {
        return defaultTimeZone;
    }

    public void setDefaultTimeZone(String defaultTimeZone) {
        this.defaultTimeZone = defaultTimeZone;
    }

    /**
     * Formats through the shared reflection helper, as sibling models do.
     */
    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
