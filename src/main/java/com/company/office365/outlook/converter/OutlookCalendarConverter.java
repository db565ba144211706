/*
 * Maps calendar events between the Outlook API model and the stored database row, in both
 * directions. Reading a row rebuilds an event from flat columns and wraps location, start and end
 * in fresh objects. Writing flattens the event, fills defaults for absent fields and caps text
 * lengths. It also rebinds start and end to their source zones and reads the item size from an
 * extended property. The directions are not symmetric: organizer, categories, immutable id and
 * size are written to the row but never read back into the event.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.DateTimeZone;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.Importance;
import com.company.office365.outlook.gate.model.item.Location;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.util.MSTimeZone;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import java.util.Objects;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class OutlookCalendarConverter extends AbstractConverter<Calendar, CalendarRow> {

    @Override
    protected Converter<CalendarRow, Calendar> row2dto() {
        // Builds a new event for each row. The location, start and end wrappers are always
        // created, so they are non-null even when the row's columns are empty. Only the date-time
        // of start and end is set.
        return new Converter<CalendarRow, Calendar>() {
            @Override
            public Calendar convert(CalendarRow row) {
                final Calendar dto = new Calendar();
                dto.setId(row.getExternalId());
                dto.setLastModifiedDateTime(row.getModified());
                dto.setCreatedDateTime(row.getCreated());
                dto.setChangeKey(row.getChangeKey());
                dto.setHasAttachments(row.hasAttachment());
                dto.setSubject(row.getSubject());
                dto.setImportance(row.getImportance());
                dto.setReminderOn(row.isReminder());
                dto.setDraft(row.isDraft());
                final Location location = new Location();
                location.setDisplayName(row.getLocation());
                dto.setLocation(location);
                final DateTimeZone start = new DateTimeZone();
                start.setDateTime(row.getStart());
                dto.setStart(start);
                final DateTimeZone end = new DateTimeZone();
                end.setDateTime(row.getEnd());
                dto.setEnd(end);
                return dto;
            }
        };
    }

    @Override
    protected Converter<Calendar, CalendarRow> dto2row() {
        return new Converter<Calendar, CalendarRow>() {
            @Override
            public CalendarRow convert(Calendar dto) {
                final CalendarRow row = new CalendarRow();
                // Start and end are first copied raw. Each is skipped when its wrapper is null,
                // which leaves that row column untouched.
                final DateTimeZone start = dto.getStart();
                if (Objects.nonNull(start)) {
                    row.setStart(start.getDateTime());
                }
                final DateTimeZone end = dto.getEnd();
                if (Objects.nonNull(end)) {
                    row.setEnd(end.getDateTime());
                }
                // Must run after the raw copy above, because it overwrites start and end in place.
                // It returns early for all-day events, and that early return is the only way the
                // raw values survive into the row.
                refreshTimezone(row, dto);
                // A missing organizer or email address is replaced by an empty object, so the
                // getter chain below cannot fail on null. correctValue then receives the name, the
                // address (an empty string when absent) and the organizer length cap.
                Contact eventOrganizer = dto.getEventOrganizer();
                if (Objects.isNull(eventOrganizer))
                    eventOrganizer = new Contact();
                EmailAddress emailAddress = eventOrganizer.getEmailAddress();
                if (Objects.isNull(emailAddress))
                    emailAddress = new EmailAddress();
                row.setOrganizer(StringUtils.correctValue(emailAddress.getName(), CommonUtils.valueOrEmpty(emailAddress.getAddress()), OutlookUtil.MAX_CALENDAR_ORGANIZER_LENGTH));
                Location location = dto.getLocation();
                if (Objects.isNull(location))
                    location = new Location();
                row.setLocation(StringUtils.correctValue(location.getDisplayName(), "", OutlookUtil.MAX_CALENDAR_LOCATION_LENGTH));
                // Categories are stored as one comma-and-space string, so [Work, Travel] becomes
                // "Work, Travel". A null list leaves the column untouched, while an empty list
                // gives an empty string.
                if (Objects.nonNull(dto.getCategories()))
                    row.setCategories(String.join(", ", dto.getCategories()));
                row.setSubject(StringUtils.correctValue(dto.getSubject(), "", OutlookUtil.MAX_CALENDAR_SUBJECT_LENGTH));
                // A missing importance is stored as NORMAL.
                row.setImportance(CommonUtils.valueOrDefault(dto.getImportance(), Importance.NORMAL));
                row.setModified(DatetimeUtils.getDateTimeZone(dto.getLastModifiedDateTime()));
                row.setCreated(DatetimeUtils.getDateTimeZone(dto.getCreatedDateTime()));
                row.setChangeKey(CommonUtils.valueOrEmpty(dto.getChangeKey()));
                row.setHasAttachment(dto.getHasAttachments());
                row.setImmutableId(StringUtils.correctValue(dto.getImmutableId(), "", OutlookUtil.MAX_IMMUTABLE_ID_LENGTH));
                row.setReminder(dto.getReminderOn());
                row.setExternalId(dto.getId());
                row.setDraft(dto.getDraft());
                // Size starts at 0 and is replaced by the first extended property whose id equals
                // the hex tag of the item-size property. The break keeps a later duplicate from
                // overriding it. Long.valueOf throws NumberFormatException if that value is not a
                // decimal number.
                row.setSize(0L);
                if (Objects.nonNull(dto.getSingleValueExtendedProperties()))
                    for (ExtendedProperty property : dto.getSingleValueExtendedProperties())
                        if (Objects.equals(OutlookUtil.pidTagHex(OutlookUtil.PID_TAG_ITEM_SIZE), property.getId())) {
                            row.setSize(Long.valueOf(property.getValue()));
                            break;
                        }
                return row;
            }
        };
    }

    private void refreshTimezone(CalendarRow calendarRow, Calendar calendar) {//привязываем начало и конец к исходным таймзонам, кроме событий на весь день
        // A null all-day flag counts as false, so an event without the flag is treated as timed.
        if (CommonUtils.valueOrDefault(calendar.getAllDay(), false)) return;
        // A missing original zone name falls back to "UTC". Start and end are resolved separately,
        // so an event can begin and end in different zones.
        MSTimeZone startTimeZone = MSTimeZone.getUtcByTimezone(CommonUtils.valueOrDefault(calendar.getOriginalStartTimeZone(), "UTC"));
        calendarRow.setStart(OutlookUtil.bindTimeZone(startTimeZone, calendar.getStart().getDateTime()));
        MSTimeZone endTimeZone = MSTimeZone.getUtcByTimezone(CommonUtils.valueOrDefault(calendar.getOriginalEndTimeZone(), "UTC"));
        calendarRow.setEnd(OutlookUtil.bindTimeZone(endTimeZone, calendar.getEnd().getDateTime()));
    }
}
