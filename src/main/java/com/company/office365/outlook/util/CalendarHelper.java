/*
 * Converts calendar values between the Exchange Web Services (EWS) enum types and the gate model
 * types used for MS Graph, in both directions, and builds date/time-zone pairs. Every method is
 * static and keeps no state, so calls can come in any order. A null argument gives null in each
 * public method. Values with no mapping either return null (sensitivity, month) or throw
 * IllegalArgumentException (day, index, event type, free/busy status). Group days such as WEEKDAY
 * are either collapsed to one concrete day or expanded into the full list of days.
 */
package com.company.office365.outlook.util;

import com.company.office365.outlook.gate.model.item.DateTimeZone;
import com.company.office365.outlook.gate.model.item.DayOfTheWeek;
import com.company.office365.outlook.gate.model.item.DayOfTheWeekIndex;
import com.company.office365.outlook.gate.model.item.EventType;
import com.company.office365.outlook.gate.model.item.ShowAs;
import com.company.product.util.DatetimeUtils;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import microsoft.exchange.webservices.data.core.enumeration.property.LegacyFreeBusyStatus;
import microsoft.exchange.webservices.data.core.enumeration.property.Sensitivity;
import microsoft.exchange.webservices.data.core.enumeration.property.time.Month;
import microsoft.exchange.webservices.data.core.enumeration.service.calendar.AppointmentType;
import microsoft.exchange.webservices.data.property.complex.time.TimeZoneDefinition;

public class CalendarHelper {

    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static.
     */
    private CalendarHelper() {
    }

    /**
     * Maps the four gate sensitivity values one-to-one onto EWS values. Any constant not listed
     * returns null instead of throwing, so callers get null both for a null input and for an
     * unmapped value.
     */
    public static Sensitivity toEwsSensitivity(com.company.office365.outlook.gate.model.item.Sensitivity sensitivity) {
        if (sensitivity == null) {
            return null;
        }
        switch (sensitivity) {
            case NORMAL:
                return Sensitivity.Normal;
            case PERSONAL:
                return Sensitivity.Personal;
            case PRIVATE:
                return Sensitivity.Private;
            case CONFIDENTIAL:
                return Sensitivity.Confidential;
            default:
                return null;
        }
    }

    /**
     * Reverse of toEwsSensitivity. The four listed values survive a round trip unchanged, for
     * example PRIVATE to Private and back to PRIVATE.
     */
    public static com.company.office365.outlook.gate.model.item.Sensitivity toMsGraphSensitivity(Sensitivity sensitivity) {
        if (sensitivity == null) {
            return null;
        }
        switch (sensitivity) {
            case Normal:
                return com.company.office365.outlook.gate.model.item.Sensitivity.NORMAL;
            case Personal:
                return com.company.office365.outlook.gate.model.item.Sensitivity.PERSONAL;
            case Private:
                return com.company.office365.outlook.gate.model.item.Sensitivity.PRIVATE;
            case Confidential:
                return com.company.office365.outlook.gate.model.item.Sensitivity.CONFIDENTIAL;
            default:
                return null;
        }
    }

    /**
     * Maps all ten EWS day values one-to-one, including the group values Weekday, Day and
     * WeekendDay. Unlike the sensitivity mapping, a value that is not listed throws
     * IllegalArgumentException.
     */
    public static DayOfTheWeek toMsGraphDayOfWeek(microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek ewsDay) {
        if (ewsDay == null) {
            return null;
        }
        switch (ewsDay) {
            case Sunday:
                return DayOfTheWeek.SUNDAY;
            case Monday:
                return DayOfTheWeek.MONDAY;
            case Tuesday:
                return DayOfTheWeek.TUESDAY;
            case Wednesday:
                return DayOfTheWeek.WEDNESDAY;
            case Thursday:
                return DayOfTheWeek.THURSDAY;
            case Friday:
                return DayOfTheWeek.FRIDAY;
            case Saturday:
                return DayOfTheWeek.SATURDAY;
            case Weekday:
                return DayOfTheWeek.WEEKDAY;
            case Day:
                return DayOfTheWeek.DAY;
            case WeekendDay:
                return DayOfTheWeek.WEEKEND_DAY;
            default:
                throw new IllegalArgumentException("Unsupported EWS DayOfTheWeek: " + ewsDay);
        }
    }

    /**
     * Reverse of the EWS-to-Graph day mapping, covering the same ten values, so each value
     * survives a round trip; an unlisted value throws IllegalArgumentException.
     */
    public static microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek toEwsGraphDayOfWeek(DayOfTheWeek graphDay) {
        if (graphDay == null) {
            return null;
        }
        switch (graphDay) {
            case SUNDAY:
                return microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek.Sunday;
            case MONDAY:
                return microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek.Monday;
            case TUESDAY:
                return microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek.Tuesday;
            case WEDNESDAY:
                return microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek.Wednesday;
            case THURSDAY:
                return microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek.Thursday;
            case FRIDAY:
                return microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek.Friday;
            case SATURDAY:
                return microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek.Saturday;
            case WEEKDAY:
                return microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek.Weekday;
            case DAY:
                return microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek.Day;
            case WEEKEND_DAY:
                return microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek.WeekendDay;
            default:
                throw new IllegalArgumentException("Unsupported Graph DayOfWeek: " + graphDay);
        }
    }

    /**
     * Collapses a group value to one concrete day: WEEKDAY and DAY both become MONDAY, and
     * WEEKEND_DAY becomes SUNDAY. Concrete days pass through unchanged, for example FRIDAY stays
     * FRIDAY. Use getListOfCorrectedMsGraphDayOfWeek when every day of the group is needed.
     */
    public static DayOfTheWeek getCorrectedMsGraphDayOfWeek(DayOfTheWeek graphDay) {
        if (graphDay == null) {
            return null;
        }
        switch (graphDay) {
            case WEEKDAY:
                return DayOfTheWeek.MONDAY;
            case DAY:
                return DayOfTheWeek.MONDAY;
            case WEEKEND_DAY:
                return DayOfTheWeek.SUNDAY;
            default:
                return graphDay;
        }
    }

    /**
     * Expands a group value into all of its days, in the order listed, and wraps a concrete day in
     * a single-element list. There is no null check, so a null argument throws
     * NullPointerException from the enum switch.
     */
    private static List<DayOfTheWeek> expandMsGraphDayOfWeek(DayOfTheWeek graphDay) {
        switch (graphDay) {
            case WEEKDAY:
                return List.of(DayOfTheWeek.MONDAY,
                        DayOfTheWeek.TUESDAY,
                        DayOfTheWeek.WEDNESDAY,
                        DayOfTheWeek.THURSDAY,
                        DayOfTheWeek.FRIDAY);
            case DAY:
                return List.of(DayOfTheWeek.SUNDAY,
                        DayOfTheWeek.MONDAY,
                        DayOfTheWeek.TUESDAY,
                        DayOfTheWeek.WEDNESDAY,
                        DayOfTheWeek.THURSDAY,
                        DayOfTheWeek.FRIDAY,
                        DayOfTheWeek.SATURDAY);
            case WEEKEND_DAY:
                return List.of(DayOfTheWeek.SATURDAY,
                        DayOfTheWeek.SUNDAY);
            default:
                return List.of(graphDay);
        }
    }

    /**
     * Returns a null or empty input as the same reference. Otherwise each day is expanded and
     * duplicates are dropped, keeping the first occurrence. For example [WEEKEND_DAY, MONDAY,
     * WEEKDAY] gives [SATURDAY, SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY]. The stream
     * result is an unmodifiable list, and every element of the input must be non-null.
     */
    public static List<DayOfTheWeek> getListOfCorrectedMsGraphDayOfWeek(List<DayOfTheWeek> graphDays) {
        if (graphDays == null || graphDays.isEmpty()) {
            return graphDays;
        }
        return graphDays.stream()
                .flatMap(day -> expandMsGraphDayOfWeek(day).stream())
                .distinct()
                .toList();
    }

    /**
     * Reads DAY_OF_WEEK from a java.util.Calendar, which is evaluated in that calendar's own time
     * zone. It only yields the seven concrete days and never a group value.
     */
    public static DayOfTheWeek toMsGraphDayOfWeek(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        int dayOfWeek = calendar.get(java.util.Calendar.DAY_OF_WEEK);
        switch (dayOfWeek) {
            case java.util.Calendar.SUNDAY:
                return DayOfTheWeek.SUNDAY;
            case java.util.Calendar.MONDAY:
                return DayOfTheWeek.MONDAY;
            case java.util.Calendar.TUESDAY:
                return DayOfTheWeek.TUESDAY;
            case java.util.Calendar.WEDNESDAY:
                return DayOfTheWeek.WEDNESDAY;
            case java.util.Calendar.THURSDAY:
                return DayOfTheWeek.THURSDAY;
            case java.util.Calendar.FRIDAY:
                return DayOfTheWeek.FRIDAY;
            case java.util.Calendar.SATURDAY:
                return DayOfTheWeek.SATURDAY;
            default:
                throw new IllegalArgumentException("Unsupported Calendar DayOfTheWeek: " + dayOfWeek);
        }
    }

    /**
     * Converts an EWS month to its 1-based number, for example March to 3.
     */
    public static Integer toMsGraphMonth(Month month) {
        if (month == null) {
            return null;
        }
        switch (month) {
            case January:
                return 1;
            case February:
                return 2;
            case March:
                return 3;
            case April:
                return 4;
            case May:
                return 5;
            case June:
                return 6;
            case July:
                return 7;
            case August:
                return 8;
            case September:
                return 9;
            case October:
                return 10;
            case November:
                return 11;
            case December:
                return 12;
            default:
                return null;
        }
    }

    /**
     * Converts a 1-based month number to the EWS month. A number outside 1..12, such as 0 or 13,
     * returns null instead of throwing.
     */
    public static Month toEwsMonth(Integer month) {
        if (month == null) {
            return null;
        }
        switch (month) {
            case 1:
                return Month.January;
            case 2:
                return Month.February;
            case 3:
                return Month.March;
            case 4:
                return Month.April;
            case 5:
                return Month.May;
            case 6:
                return Month.June;
            case 7:
                return Month.July;
            case 8:
                return Month.August;
            case 9:
                return Month.September;
            case 10:
                return Month.October;
            case 11:
                return Month.November;
            case 12:
                return Month.December;
            default:
                return null;
        }
    }

    /**
     * Maps the five EWS week indexes, with Fourth going to the gate constant FORTH. An unlisted
     * value throws IllegalArgumentException.
     */
    public static DayOfTheWeekIndex toMsGraphDayOfTheWeekIndex(microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex index) {
        if (index == null) {
            return null;
        }
        switch (index) {
            case First:
                return DayOfTheWeekIndex.FIRST;
            case Second:
                return DayOfTheWeekIndex.SECOND;
            case Third:
                return DayOfTheWeekIndex.THIRD;
            case Fourth:
                return DayOfTheWeekIndex.FORTH;
            case Last:
                return DayOfTheWeekIndex.LAST;
            default:
                throw new IllegalArgumentException("Unsupported DayOfTheWeekIndex: " + index);
        }
    }

    /**
     * Reverse of the week-index mapping, with FORTH going back to Fourth, so all five values
     * survive a round trip.
     */
    public static microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex toEwsDayOfTheWeekIndex(DayOfTheWeekIndex index) {
        if (index == null) {
            return null;
        }
        switch (index) {
            case FIRST:
                return microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex.First;
            case SECOND:
                return microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex.Second;
            case THIRD:
                return microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex.Third;
            case FORTH:
                return microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex.Fourth;
            case LAST:
                return microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex.Last;
            default:
                throw new IllegalArgumentException("Unsupported index: " + index);
        }
    }

    /**
     * Works in one direction only, from the four EWS appointment types to Graph event types, with
     * RecurringMaster becoming SERIES_MASTER. Anything else throws IllegalArgumentException.
     */
    public static EventType toMsGraphEventType(AppointmentType type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case Single:
                return EventType.SINGLE_INSTANCE;
            case Occurrence:
                return EventType.OCCURRENCE;
            case Exception:
                return EventType.EXCEPTION;
            case RecurringMaster:
                return EventType.SERIES_MASTER;
            default:
                throw new IllegalArgumentException("Unsupported AppointmentType: " + type);
        }
    }

    /**
     * Maps the EWS free/busy status to Graph showAs, with NoData becoming WORKING_ELSEWHERE.
     */
    public static ShowAs toMsGraphShowAs(LegacyFreeBusyStatus status) {
        if (status == null) {
            return null;
        }
        switch (status) {
            case Free:
                return ShowAs.FREE;
            case Tentative:
                return ShowAs.TENTATIVE;
            case Busy:
                return ShowAs.BUSY;
            case OOF:
                return ShowAs.OOF;
            case NoData:
                return ShowAs.WORKING_ELSEWHERE;
            default:
                throw new IllegalArgumentException("Unsupported LegacyFreeBusyStatus: " + status);
        }
    }

    /**
     * Both WORKING_ELSEWHERE and UNKNOWN become NoData, so the mapping is not symmetric. UNKNOWN
     * goes to NoData and comes back through toMsGraphShowAs as WORKING_ELSEWHERE.
     */
    public static LegacyFreeBusyStatus toEwsLegacyFreeBusyStatus(ShowAs status) {
        if (status == null) {
            return null;
        }
        switch (status) {
            case FREE:
                return LegacyFreeBusyStatus.Free;
            case TENTATIVE:
                return LegacyFreeBusyStatus.Tentative;
            case BUSY:
                return LegacyFreeBusyStatus.Busy;
            case OOF:
                return LegacyFreeBusyStatus.OOF;
            case WORKING_ELSEWHERE:
            case UNKNOWN:
                return LegacyFreeBusyStatus.NoData;
            default:
                throw new IllegalArgumentException("Unsupported LegacyFreeBusyStatus: " + status);
        }
    }

    /**
     * Always returns a new DateTimeZone. The date is copied into a Timestamp from its epoch
     * milliseconds, and a null date falls back to DatetimeUtils.def(). A null zone becomes "UTC",
     * and any other zone string is stored as given without being checked.
     */
    public static DateTimeZone toDateTimeZone(Date date, String timeZone) {
        DateTimeZone dateTimeZone = new DateTimeZone();
        dateTimeZone.setDateTime(date != null ? new Timestamp(date.getTime()) : DatetimeUtils.def());
        dateTimeZone.setTimeZone(timeZone != null ? timeZone : "UTC");
        return dateTimeZone;
    }

    /**
     * Keeps only the id of the EWS time zone definition, or returns null when there is no
     * definition.
     */
    public static String toOriginalTimeZone(TimeZoneDefinition timeZoneDefinition) {
        if (timeZoneDefinition == null) {
            return null;
        }
        return timeZoneDefinition.getId();
    }
}
