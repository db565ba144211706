/*
 * Builds the storage form of one MS Graph calendar event: a CalendarRow plus its ordered body
 * rows, its attendee rows and a serialized blob, all held by the wrapper. The static wrap first
 * makes sure the event carries single-value extended properties, taken from the session cache or
 * the event itself, or else requested from Graph. It then converts the event to a row, links the
 * child rows to the row's generated id and finally serializes a reduced copy of the event. The
 * order of these steps matters: the cleaning step clears the event's id, subject, start and other
 * fields, which the earlier steps read. The basePath and appointment fields are plain holders that
 * wrap does not set.
 */
package com.company.office365.outlook.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.ManagementStatistic;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.MeasureType;
import com.company.core.data.Statistic;
import com.company.core.data.StatisticGroup;
import com.company.core.util.AbstractWrapper;
import com.company.core.util.GraphMailboxThrottle;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.AttendeeRow;
import com.company.office365.outlook.dao.model.CalendarBodyRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.handler.backup.CalendarBackupHandler;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.util.ByteUtils;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.RowUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import microsoft.exchange.webservices.data.core.service.item.Appointment;

/**
 * Holds a CalendarRow as the wrapped item through AbstractWrapper, together with the child rows
 * and the blob that belong to it.
 */
public class CalendarWrapper extends AbstractWrapper<CalendarRow> {

    private String basePath;
    private List<AttendeeRow> attendeeRows;
    private List<CalendarBodyRow> bodyRows;
    private Appointment appointment;

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public List<AttendeeRow> getAttendeeRows() {
        return attendeeRows;
    }

    public void setAttendeeRows(List<AttendeeRow> attendeeRows) {
        this.attendeeRows = attendeeRows;
    }

    public List<CalendarBodyRow> getBodyRows() {
        return bodyRows;
    }

    public void setBodyRows(List<CalendarBodyRow> bodyRows) {
        this.bodyRows = bodyRows;
    }

    public Appointment getAppointment() {
        return appointment;
    }

    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;
    }

    /**
     * Wrap MS Graph calendar with raw data in calendar wrapper with all data set.
     * Method reads data from MS Graph to related to calendar dao entities.
     * @param sessionFactory MS Outlook / Office365 session factory
     * @param pointRow given point
     * @param userRow given user
     * @param folderRow given folder
     * @param calendar found MS Graph data to save in dao entity
     * @return calendar wrapper
     */
    public static CalendarWrapper wrap(OutlookSessionFactory<?, ?> sessionFactory,
                                       PointRow pointRow, UserRow userRow, FolderRow folderRow,
                                       Calendar calendar) {
        // Check session
        sessionFactory.isAborted();
        // Read calendar external info (size ...) from MS Graph
        List<ExtendedProperty> extendedProperties = CommonUtils.valueOrDefault(sessionFactory
                .pullCachedValue(calendar.getId()), calendar::getSingleValueExtendedProperties);
        // A Graph request is made only when neither the session cache, keyed by event id, nor the
        // event itself supplied extended properties.
        if (Objects.isNull(extendedProperties)) {
            long start = DatetimeUtils.nowMillis();
            try {
                // Obtain primary folder id from resolved folder row id.
                folderRow = sessionFactory.getDaoFactory().getFolderDao().get(folderRow);
                // Requests the event at users/{user}/calendars/{folder}/events/{id}, selecting
                // only id and expanding the PID_TAG_ITEM_SIZE property and the named Boolean
                // property "DoNotForward". The mailbox key ties the call to per-mailbox
                // throttling.
                Calendar tempCalendar = sessionFactory.getGateFactory().getCalendarGate().get(
                        Office365Util.createCriteriaV1(String.join("/", "users", userRow.getExternalId(),
                                "calendars", folderRow.getExternalId(), "events", calendar.getId()))
                        .setParam("$expand", OutlookUtil.getExpandSingleCanonicalProperty(
                                OutlookUtil.pidTag(OutlookUtil.PID_TAG_ITEM_SIZE),
                                OutlookUtil.pidTagName("{00020329-0000-0000-C000-000000000046}",
                                        Boolean.class.getSimpleName(), "DoNotForward")))
                        .setParam("$select", "id")
                        .setMailboxKey(GraphMailboxThrottle.keyFor(sessionFactory, userRow.getExternalId())));
                extendedProperties = tempCalendar.getSingleValueExtendedProperties();
            } catch (Exception ex) {
                CommonException.ignore(ex);
                sessionFactory.warn("Failed to load calendar size \"{}\" \"{}\". {}",
                        calendar.getSubject(), calendar.getId(), ex.getMessage());
            } finally {
                // Runs on both success and failure, so the timing statistic and the
                // MG_CALENDAR_EXT_PROPS measure include failed requests.
                Statistic statistic = ManagementStatistic.createStatistic("LoadCalendarExternalInfo",
                        StatisticGroup.REST);
                ManagementStatistic.updateStatistic(statistic, DatetimeUtils.nowMillis() - start,
                        String.format("Calendar %s", calendar.getId()));
                sessionFactory.measure(MeasureType.MG_CALENDAR_EXT_PROPS).calcInteractionTime(start);
            }
        } else {
            // The skipped path starts its measure at the current time, so it records an
            // interaction time of about zero.
            sessionFactory.measure(MeasureType.MG_CALENDAR_EXT_PROPS_SKIPPED)
                    .calcInteractionTime(DatetimeUtils.nowMillis());
        }
        // From here on the event's extended-property list is never null, so the conversion below
        // always sees a list.
        calendar.setSingleValueExtendedProperties(CommonUtils.valueOrDefault(extendedProperties,
                Collections::emptyList));
        // Convert found MS Graph data to calendar row
        CalendarRow calendarRow = ApplicationContextProvider.getConversionService()
                .convert(calendar, CalendarRow.class);
        // The id must be generated before the child rows are built, because every body and
        // attendee row copies it.
        calendarRow.generateId(sessionFactory);
        calendarRow.setFolderId(folderRow.getId());
        calendarRow.setPointId(pointRow.getId());
        calendarRow.setStatus(Status.ACTIVE);
        // The checksum is computed last, after folder, point and status are set, so any of those
        // fields among CALENDAR_CHECKSUM_INDEXES are included with their final values.
        calendarRow.setChecksum(RowUtils.checksum(calendarRow, CalendarBackupHandler.CALENDAR_CHECKSUM_INDEXES));
        // Create instance of wrapper
        CalendarWrapper calendarWrapper = new CalendarWrapper();
        calendarWrapper.setItem(calendarRow);
        // Parse body
        List<String> bodies = OutlookUtil.splittingBody(sessionFactory, calendar.getBody());
        // Body parts get positions 0..n-1 in split order; a body split into three parts gives
        // parts 0, 1 and 2.
        List<CalendarBodyRow> bodyRows = new ArrayList<>(bodies.size());
        for (String body : bodies) {
            CalendarBodyRow bodyRow = new CalendarBodyRow();
            bodyRow.generateId(sessionFactory);
            bodyRow.setCalendarId(calendarRow.getId());
            // Every part row gets its own position, so the parts of one calendar keep their order.
            bodyRow.setPart(bodyRows.size());
            bodyRow.setBody(body);
            bodyRows.add(bodyRow);
        }
        // Parse attendee
        List<AttendeeRow> attendeeRows = parseAttendees(sessionFactory, calendarRow.getId(), calendar);
        // Clean calendar to get bytes
        byte[] blob = cleanCalendarAndGetBytes(calendar);
        // Return wrapped raw data
        calendarWrapper.setAttendeeRows(attendeeRows);
        calendarWrapper.setBodyRows(bodyRows);
        calendarWrapper.setBlob(blob);
        return calendarWrapper;
    }

    /**
     * Builds one attendee row per contact, in the same order. A null attendee list is treated as
     * empty and gives an empty list.
     */
    private static List<AttendeeRow> parseAttendees(OutlookSessionFactory<?, ?> sessionFactory,
                                                    String calendarId, Calendar calendar) {
        List<AttendeeRow> attendeeRows = new ArrayList<>();
        List<Contact> attendees = CommonUtils.valueOrDefault(calendar.getAttendees(), Collections::emptyList);
        for (Contact contact : attendees) {
            attendeeRows.add(getAttendee(sessionFactory, calendarId, contact));
        }
        return attendeeRows;
    }

    private static AttendeeRow getAttendee(OutlookSessionFactory<?, ?> sessionFactory,
                                           String calendarId, Contact contact) {
        // The conversion service builds the row from the contact. Only the id and the calendar
        // link are added here, and the link ties the attendee to the calendar row created in wrap.
        AttendeeRow attendeeRow = ApplicationContextProvider.getConversionService()
                .convert(contact, AttendeeRow.class);
        attendeeRow.generateId(sessionFactory);
        attendeeRow.setCalendarId(calendarId);
        return attendeeRow;
    }

    /**
     * Sets twelve fields of the passed event to null, including id, subject, start and end, then
     * serializes what remains with ByteUtils.bytes. The caller's object keeps these fields cleared
     * after the call.
     */
    private static byte[] cleanCalendarAndGetBytes(Calendar calendar) {
        calendar.setId(null);
        calendar.setChangeKey(null);
        calendar.setParentFolderId(null);
        calendar.setLastModifiedDateTime(null);
        calendar.setCreatedDateTime(null);
        calendar.setHasAttachments(null);
        calendar.setDraft(null);
        calendar.setStart(null);
        calendar.setEnd(null);
        calendar.setReminderOn(null);
        calendar.setImportance(null);
        calendar.setSubject(null);
        return ByteUtils.bytes(calendar);
    }
}
