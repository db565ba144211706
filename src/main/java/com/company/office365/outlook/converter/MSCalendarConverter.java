/*
 * Builds the gateway Calendar model, shaped like a Microsoft Graph event, from an EWS Appointment;
 * the reverse direction throws. The dto2row converter reads the appointment field by field through
 * readValue with a per-field fallback and maps EWS enums to Graph values via CalendarHelper. It
 * rebuilds any recurrence as a Graph range plus pattern and merges optional, required and resource
 * attendees into one list. Two private helpers inside the anonymous converter turn EWS attendee
 * collections and the organizer address into Contact objects.
 */
package com.company.office365.outlook.converter;

import static com.company.office365.outlook.util.CalendarHelper.toDateTimeZone;
import static com.company.office365.outlook.util.CalendarHelper.toMsGraphDayOfTheWeekIndex;
import static com.company.office365.outlook.util.CalendarHelper.toMsGraphDayOfWeek;
import static com.company.office365.outlook.util.CalendarHelper.toMsGraphEventType;
import static com.company.office365.outlook.util.CalendarHelper.toMsGraphMonth;
import static com.company.office365.outlook.util.CalendarHelper.toMsGraphSensitivity;
import static com.company.office365.outlook.util.CalendarHelper.toMsGraphShowAs;
import static com.company.office365.outlook.util.CalendarHelper.toOriginalTimeZone;
import static com.company.product.util.CommonUtils.readValue;
import static com.company.product.util.DatetimeUtils.def;
import static com.company.product.util.DatetimeUtils.getUtcDateTime;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static java.util.stream.Collectors.toList;
import static microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek.Monday;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.gate.model.item.AttendeeType;
import com.company.office365.outlook.gate.model.item.Body;
import com.company.office365.outlook.gate.model.item.BodyType;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.DayOfTheWeek;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.Importance;
import com.company.office365.outlook.gate.model.item.Location;
import com.company.office365.outlook.gate.model.item.OnlineMeetingInfo;
import com.company.office365.outlook.gate.model.item.RecurrencePattern;
import com.company.office365.outlook.gate.model.item.RecurrencePatternType;
import com.company.office365.outlook.gate.model.item.RecurrenceRange;
import com.company.office365.outlook.gate.model.item.RecurrenceRangeType;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.service.calendar.AppointmentType;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.misc.MapiTypeConverter;
import microsoft.exchange.webservices.data.misc.OutParam;
import microsoft.exchange.webservices.data.property.complex.Attendee;
import microsoft.exchange.webservices.data.property.complex.AttendeeCollection;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class MSCalendarConverter extends AbstractConverter<Appointment, Calendar> {

    @Override
    protected Converter<Calendar, Appointment> row2dto() {
        return new Converter<>() {
            @Override
            public Appointment convert(final Calendar calendar) {
                // Conversion from the Graph-shaped model to an EWS Appointment is not offered; the
                // call always fails with CommonException.unsupported.
                throw CommonException.unsupported();
            }
        };
    }

    @Override
    protected Converter<Appointment, Calendar> dto2row() {
        return new Converter<>() {
            @Override
            public Calendar convert(final Appointment appointment) {
                final Calendar calendar = new Calendar();

                // The id and, further down, the change key both come from the appointment's
                // ItemId. The change key falls back to an empty string, while the id falls back to
                // null.
                calendar.setId(readValue(() -> appointment.getId().getUniqueId(), null));
                calendar.setSubject(StringUtils.correctValue(readValue(appointment::getSubject, null), "", OutlookUtil.MAX_CALENDAR_SUBJECT_LENGTH));

                // The immutable id is the PID_TAG_SEARCH_KEY MAPI property read as binary:
                // tryGetValue fills the OutParam, MapiTypeConverter renders its value as a string,
                // and the result goes to correctValue with an empty-string default and a bound of
                // 255.
                calendar.setImmutableId(StringUtils.correctValue(readValue(() -> {
                    OutParam<Object> r = new OutParam<>();
                    appointment.getExtendedProperties().tryGetValue(Object.class, new ExtendedPropertyDefinition(OutlookUtil.PID_TAG_SEARCH_KEY, MapiPropertyType.Binary), r);
                    return MapiTypeConverter.convertToString(MapiPropertyType.Binary, r.getParam());
                }, null), "", 255));

                // Only Low and High have their own Graph values; Normal and any other EWS
                // importance map to NORMAL, which is also the fallback.
                calendar.setImportance(readValue(() -> {
                    switch (appointment.getImportance()) {
                        case Low -> {
                            return Importance.LOW;
                        }
                        case High -> {
                            return Importance.HIGH;
                        }
                        default -> {
                            return Importance.NORMAL;
                        }
                    }
                }, Importance.NORMAL));

                // Each EWS date is a java.util.Date wrapped as a java.sql.Timestamp for
                // getUtcDateTime, with DatetimeUtils.def() as the fallback.
                calendar.setLastModifiedDateTime(readValue(() -> getUtcDateTime(new java.sql.Timestamp(appointment.getLastModifiedTime().getTime())), def()));

                calendar.setCreatedDateTime(readValue(() -> getUtcDateTime(new java.sql.Timestamp(appointment.getDateTimeCreated().getTime())), def()));

                calendar.setChangeKey(readValue(() -> appointment.getId().getChangeKey(), ""));

                calendar.setHasAttachments(readValue(appointment::getHasAttachments, false));
                calendar.setDraft(readValue(appointment::getIsDraft, false));

                // Body content is the EWS body's toString text. An HTML body maps to HTML and
                // every other body type maps to TEXT. When the body type cannot be read, the
                // fallback is HTML, not TEXT.
                final Body body = new Body();
                body.setContent(readValue(() -> appointment.getBody().toString(), ""));
                body.setContentType(readValue(() -> {
                    switch (appointment.getBody().getBodyType()) {
                        case HTML -> {
                            return BodyType.HTML;
                        }
                        default -> {
                            return BodyType.TEXT;
                        }
                    }
                }, BodyType.HTML));
                calendar.setBody(body);

                // The EWS category list is copied entry by entry into a new ArrayList; an empty
                // list is the fallback.
                calendar.setCategories(readValue(() -> {
                    final List<String> categories = new ArrayList<>();
                    for (final String category : appointment.getCategories()) {
                        categories.add(category);
                    }
                    return categories;
                }, emptyList()));

                // Only one single-value extended property is emitted: the appointment size, keyed
                // by the hex tag that OutlookUtil.pidTagHex builds from PID_TAG_ITEM_SIZE.
                calendar.setSingleValueExtendedProperties(readValue(() -> {
                    final List<ExtendedProperty> properties = new ArrayList<>();
                    properties.add(new ExtendedProperty(OutlookUtil.pidTagHex(OutlookUtil.PID_TAG_ITEM_SIZE), appointment.getSize()));
                    return properties;
                }, emptyList()));

                // Start and end are expressed in the UTC zone. The fallback argument is evaluated
                // eagerly, so toDateTimeZone(def(), "UTC") runs on every call even when the
                // appointment time is readable.
                calendar.setStart(readValue(() -> toDateTimeZone(appointment.getStart(), "UTC"), toDateTimeZone(def(), "UTC")));
                calendar.setEnd(readValue(() -> toDateTimeZone(appointment.getEnd(), "UTC"), toDateTimeZone(def(), "UTC")));
                // The original start and end zones come from the appointment's separate start and
                // end time zone objects. The default zone is the appointment's own time zone
                // string.
                calendar.setOriginalStartTimeZone(readValue(() -> toOriginalTimeZone(appointment.getStartTimeZone()), null));
                calendar.setOriginalEndTimeZone(readValue(() -> toOriginalTimeZone(appointment.getEndTimeZone()), null));
                calendar.setDefaultTimeZone(readValue(appointment::getTimeZone, null));

                calendar.setEventOrganizer(readValue(() -> convertEmailAddress(appointment.getOrganizer()), null));
                // A Location is created whenever this read succeeds; a null EWS location string
                // gives a Location whose display name is null.
                calendar.setLocation(readValue(() -> {
                    final Location location = new Location();
                    location.setDisplayName(appointment.getLocation());
                    return location;
                }, null));

                calendar.setReminderOn(readValue(appointment::getIsReminderSet, false));
                calendar.setReminderMinutesBeforeStart(readValue(appointment::getReminderMinutesBeforeStart, null));
                calendar.setAllDay(readValue(appointment::getIsAllDayEvent, false));
                calendar.setOriginalStart(readValue(() -> new java.sql.Timestamp(appointment.getOriginalStart().getTime()), null));
                calendar.setResponseRequested(readValue(appointment::getIsResponseRequested, false));

                // type keeps the raw EWS AppointmentType name, with Single as the fallback.
                // eventType is the Graph form from toMsGraphEventType, which receives null when
                // the type cannot be read.
                calendar.setType(readValue(appointment::getAppointmentType, AppointmentType.Single).name());
                calendar.setEventType(toMsGraphEventType(readValue(appointment::getAppointmentType, null)));

                calendar.setShowAs(toMsGraphShowAs(readValue(appointment::getLegacyFreeBusyStatus, null)));

                // The calendar's recurrence is set only when the appointment has one; otherwise it
                // stays unset.
                final Recurrence recurrence = readValue(appointment::getRecurrence, null);
                if (nonNull(recurrence)) {
                    final RecurrenceRange range = new RecurrenceRange();
                    // Range dates are UTC date-times rendered with toString. numberOfOccurrences
                    // is copied as is, and the recurrence time zone is the appointment's zone,
                    // falling back to "UTC".
                    range.setStartDate(readValue(() -> getUtcDateTime(new java.sql.Timestamp(recurrence.getStartDate().getTime())), def()).toString());
                    range.setEndDate(readValue(() -> getUtcDateTime(new java.sql.Timestamp(recurrence.getEndDate().getTime())), def()).toString());
                    range.setNumberOfOccurrences(recurrence.getNumberOfOccurrences());
                    range.setRecurrenceTimeZone(readValue(appointment::getTimeZone, "UTC"));

                    // The range type is decided in order: no end wins over a count, and a count
                    // wins over an end date. A recurrence that has an end but neither a count nor
                    // an end date leaves the range type unset.
                    if (!recurrence.hasEnd()) {
                        range.setType(RecurrenceRangeType.NO_END);
                    } else if (recurrence.getNumberOfOccurrences() != null) {
                        range.setType(RecurrenceRangeType.NUMBERED);
                    } else if (recurrence.getEndDate() != null) {
                        range.setType(RecurrenceRangeType.END_DATE);
                    }

                    RecurrencePattern pattern = null;

                    // Each EWS pattern subclass maps to one Graph pattern type. Daily copies only
                    // the interval. Weekly copies the interval, the days and the first day of the
                    // week. Absolute monthly copies the interval and the day of month, defaulting
                    // to 1.
                    if (recurrence instanceof Recurrence.DailyPattern) {
                        final Recurrence.DailyPattern dailyPattern = (Recurrence.DailyPattern) recurrence;
                        pattern = new RecurrencePattern();

                        pattern.setType(RecurrencePatternType.DAILY);
                        pattern.setInterval(dailyPattern.getInterval());

                    } else if (recurrence instanceof Recurrence.WeeklyPattern) {
                        final Recurrence.WeeklyPattern weeklyPattern = (Recurrence.WeeklyPattern) recurrence;
                        pattern = new RecurrencePattern();

                        pattern.setType(RecurrencePatternType.WEEKLY);
                        pattern.setInterval(weeklyPattern.getInterval());

                        final List<DayOfTheWeek> daysOfWeek = new ArrayList<>();
                        for (final microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek day : weeklyPattern.getDaysOfTheWeek()) {

                            // Null entries in the EWS day list are skipped, so the Graph list
                            // holds only converted days.
                            if (day == null) {
                                continue;
                            }

                            daysOfWeek.add(toMsGraphDayOfWeek(day));
                        }

                        pattern.setDaysOfWeek(daysOfWeek);
                        pattern.setFirstDayOfWeek(toMsGraphDayOfWeek(readValue(weeklyPattern::getFirstDayOfWeek, null)));

                    } else if (recurrence instanceof Recurrence.MonthlyPattern) {
                        final Recurrence.MonthlyPattern monthlyPattern = (Recurrence.MonthlyPattern) recurrence;
                        pattern = new RecurrencePattern();

                        pattern.setType(RecurrencePatternType.ABSOLUTE_MONTHLY);
                        pattern.setInterval(monthlyPattern.getInterval());

                        pattern.setDayOfMonth(readValue(monthlyPattern::getDayOfMonth, 1));

                    } else if (recurrence instanceof Recurrence.RelativeMonthlyPattern) {
                        // Relative monthly keeps the week index and exactly one day-of-week
                        // element. When the day cannot be read, it falls back to Monday.
                        final Recurrence.RelativeMonthlyPattern monthlyPattern = (Recurrence.RelativeMonthlyPattern) recurrence;
                        pattern = new RecurrencePattern();

                        pattern.setType(RecurrencePatternType.RELATIVE_MONTHLY);
                        pattern.setInterval(monthlyPattern.getInterval());

                        pattern.setIndex(toMsGraphDayOfTheWeekIndex(readValue(monthlyPattern::getDayOfTheWeekIndex, null)));

                        final List<DayOfTheWeek> daysOfWeek = new ArrayList<>();
                        final DayOfTheWeek day = toMsGraphDayOfWeek(readValue(monthlyPattern::getDayOfTheWeek, Monday));
                        daysOfWeek.add(day);

                        pattern.setDaysOfWeek(daysOfWeek);

                    } else if (recurrence instanceof Recurrence.YearlyPattern) {
                        // The Graph interval is fixed at 1 for both yearly forms. The absolute
                        // form copies the day of month, defaulting to 1, and the month.
                        final Recurrence.YearlyPattern yearlyPattern = (Recurrence.YearlyPattern) recurrence;
                        pattern = new RecurrencePattern();

                        pattern.setType(RecurrencePatternType.ABSOLUTE_YEARLY);
                        pattern.setInterval(1);

                        pattern.setDayOfMonth(readValue(yearlyPattern::getDayOfMonth, 1));

                        pattern.setMonth(toMsGraphMonth(readValue(yearlyPattern::getMonth, null)));

                    } else if (recurrence instanceof Recurrence.RelativeYearlyPattern) {
                        // Unlike the relative monthly case, a relative yearly pattern has no
                        // Monday fallback. A null day leaves the days list empty.
                        final Recurrence.RelativeYearlyPattern yearlyPattern = (Recurrence.RelativeYearlyPattern) recurrence;
                        pattern = new RecurrencePattern();

                        pattern.setType(RecurrencePatternType.RELATIVE_YEARLY);
                        pattern.setInterval(1);

                        pattern.setIndex(toMsGraphDayOfTheWeekIndex(readValue(yearlyPattern::getDayOfTheWeekIndex, null)));

                        final List<DayOfTheWeek> daysOfWeek = new ArrayList<>();
                        final DayOfTheWeek day = toMsGraphDayOfWeek(readValue(yearlyPattern::getDayOfTheWeek, null));
                        if (day != null) {
                            daysOfWeek.add(day);
                        }

                        pattern.setDaysOfWeek(daysOfWeek);

                        pattern.setMonth(toMsGraphMonth(readValue(yearlyPattern::getMonth, null)));

                    } else if (recurrence instanceof Recurrence.DailyRegenerationPattern || recurrence instanceof Recurrence.WeeklyRegenerationPattern ||
                            recurrence instanceof Recurrence.MonthlyRegenerationPattern || recurrence instanceof Recurrence.YearlyRegenerationPattern) {

                        // regeneration patterns are kept without a pattern

                    } else {
                        // Regeneration patterns take the empty branch above, so their recurrence
                        // has a range but a null pattern. Any other Recurrence subclass throws
                        // here, outside readValue, so the whole appointment conversion fails
                        // rather than just skipping the recurrence.
                        throw new IllegalArgumentException("Unsupported EWS recurrence pattern: " + recurrence.getClass().getSimpleName());
                    }

                    // The recurrence is assembled from the range and pattern built above; the
                    // pattern is null in the regeneration case.
                    final com.company.office365.outlook.gate.model.item.Recurrence graphRecurrence = new com.company.office365.outlook.gate.model.item.Recurrence();
                    graphRecurrence.setRange(range);
                    graphRecurrence.setPattern(pattern);
                    calendar.setRecurrence(graphRecurrence);
                }

                // Sensitivity, the cancelled flag and the new-time-proposal flag all fall back to
                // null, so an unreadable value leaves the field null rather than false.
                calendar.setSensitivity(readValue(() -> toMsGraphSensitivity(appointment.getSensitivity()), null));

                calendar.setCancelled(readValue(appointment::getIsCancelled, null));

                calendar.setAllowNewTimeProposals(readValue(appointment::getAllowNewTimeProposal, null));

                // A meeting workspace URL becomes the online meeting URL and also sets the online
                // meeting flag; without one, the flag is left untouched.
                final String meetingWorkspaceUrl = readValue(appointment::getMeetingWorkspaceUrl, null);
                if (nonNull(meetingWorkspaceUrl)) {
                    calendar.setOnlineMeetingUrl(meetingWorkspaceUrl);
                    calendar.setOnlineMeeting(true);
                }

                // The EWS conference type number is stored as the conference id string; for
                // example, a conference type of 2 becomes "2".
                final Integer conferenceType = readValue(appointment::getConferenceType, null);
                if (nonNull(conferenceType)) {
                    final OnlineMeetingInfo onlineMeetingInfo = new OnlineMeetingInfo();
                    onlineMeetingInfo.setConferenceId(String.valueOf(conferenceType));
                    calendar.setOnlineMeetingInfo(onlineMeetingInfo);
                }

                // Attendees are concatenated in a fixed order: optional first, then required, then
                // resources. Each group carries its AttendeeType, and a group whose collection
                // reads as null adds nothing.
                final List<Contact> optionalAttendees = getAttendees(readValue(appointment::getOptionalAttendees, null), AttendeeType.OPTIONAL);
                final List<Contact> requiredAttendees = getAttendees(readValue(appointment::getRequiredAttendees, null), AttendeeType.REQUIRED);
                final List<Contact> resourceAttendees = getAttendees(readValue(appointment::getResources, null), AttendeeType.RESOURCE);

                final List<Contact> attendees = Stream.of(optionalAttendees, requiredAttendees, resourceAttendees)
                        .flatMap(Collection::stream).collect(toList());
                calendar.setAttendees(attendees);

                return calendar;
            }

            // Maps each EWS attendee to a Contact holding one EmailAddress with the attendee's
            // address and name, tagged with the given type. A null collection gives an immutable
            // empty list.
            private List<Contact> getAttendees(final AttendeeCollection attendeeCollection, final AttendeeType attendeeType) {
                if (isNull(attendeeCollection)) {
                    return emptyList();
                }

                final List<Contact> contacts = new ArrayList<>();

                for (final Attendee attendee : attendeeCollection.getItems()) {
                    final EmailAddress emailAddress = new EmailAddress();
                    emailAddress.setAddress(attendee.getAddress());
                    emailAddress.setName(attendee.getName());

                    final Contact contact = new Contact();
                    contact.setEmailAddress(emailAddress);
                    contact.setType(attendeeType);

                    contacts.add(contact);
                }

                return contacts;
            }

            // Builds the organizer Contact, returning null for a null address. The same
            // EmailAddress object is set both as the single element of emailAddresses and as
            // emailAddress, so a change through either is seen by both.
            private Contact convertEmailAddress(final microsoft.exchange.webservices.data.property.complex.EmailAddress emailAddress) {
                if (isNull(emailAddress)) {
                    return null;
                }

                final EmailAddress graphEmailAddress = new EmailAddress();
                graphEmailAddress.setAddress(emailAddress.getAddress());
                graphEmailAddress.setName(emailAddress.getName());

                final Contact contact = new Contact();
                contact.setEmailAddresses(singletonList(graphEmailAddress));
                contact.setEmailAddress(graphEmailAddress);
                return contact;
            }
        };
    }

}
