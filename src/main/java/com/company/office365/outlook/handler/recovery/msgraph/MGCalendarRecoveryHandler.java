package com.company.office365.outlook.handler.recovery.msgraph;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.Handler;
import com.company.core.handler.VoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.outlook.dao.model.AttendeeRow;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.CalendarGate;
import com.company.office365.outlook.gate.model.item.Body;
import com.company.office365.outlook.gate.model.item.BodyType;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.DateTimeZone;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.gate.model.item.RecurrencePattern;
import com.company.office365.outlook.gate.model.item.RecurrenceRange;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.util.CalendarHelper;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.MSGraphUtil;
import com.company.office365.outlook.util.MSTimeZone;
import com.company.office365.outlook.util.MessageProcessHelper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.QueueUtils;
import com.company.controller.data.ExtendedInfo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import org.joda.time.DateTime;

/**
 * Restores one backed-up calendar event into a calendar through the Graph API. restoreAllCalendars
 * builds one handler per stored event and queues it, and each queued handler does its work in
 * executeConcurrentProcess.
 */
public class MGCalendarRecoveryHandler extends VoidHandler<OutlookSessionFactory<?, ?>> implements ConcurrentHandler {

    private final String targetMailboxId;
    private final FolderRow sourceParentFolderRow;
    private final Folder targetParentFolder;
    private final CalendarRow calendarRow;

    /**
     * Loaded in executeConcurrentProcess and null until then. The event blob and attachment reads
     * need it.
     */
    private PointRow pointRow;
    /**
     * Set by checkBehavior on a RENAME, or after a failed OVERWRITE delete, and read by
     * prepareCalendarItem.
     */
    private boolean renamed = false;

    public MGCalendarRecoveryHandler(String targetMailboxId,
                                     FolderRow sourceParentFolderRow, Folder targetParentFolder,
                                     CalendarRow calendarRow) {
        super();
        this.targetMailboxId = targetMailboxId;
        this.sourceParentFolderRow = sourceParentFolderRow;
        this.targetParentFolder = targetParentFolder;
        this.calendarRow = calendarRow;
    }

    @Override
    public void executeConcurrentProcess() {
        PointRow pointFilter = new PointRow();
        pointFilter.setId(calendarRow.getPointId());
        // The recovery point is needed to read this event's blob and its attachment blobs, so a
        // missing point fails the handler before anything is written.
        this.pointRow = getSessionFactory().getDaoFactory().getPointDao().get(pointFilter);
        if (Objects.isNull(pointRow)) {
            throw CommonException.build("RecoveryPoint not received \"%s\".", calendarRow.getPointId());
        }
        // A SKIP returns from restoreData normally, so the prepared event blob is still deleted
        // afterwards.
        restoreData();
        // delete the event blob prepared by restoreAllCalendars
        RepositoryUtil.deletedPreparedBlobs(getSessionFactory(), Collections.singletonList(calendarRow),
            BlobPrefix.OFFICE365_EVENT);
    }

    /**
     * Pages through the live events of the source folder, creating and queuing one handler per
     * event. The legacy root calendar is created lazily, on the first non-empty page, and only when
     * no target calendar was given.
     */
    public static void restoreAllCalendars(OutlookSessionFactory<?, ?> sessionFactory,
                                           String targetMailboxId, PointRow pointRow, List<String> allPointIds,
                                           FolderRow sourceParentFolderRow,
                                           Folder targetFolder, BlockingQueue<ConcurrentHandler> queue,
                                           boolean specificLegacyRecovery) {
        final CalendarRow calendarFilter = new CalendarRow();
        calendarFilter.setFolderId(sourceParentFolderRow.getId());
        // status and point id columns
        calendarFilter.setColumnValue(20, Condition.create(Status.DELETE));
        calendarFilter.setColumnValue(8, allPointIds);
        DaoCriteria.Builder builder = DaoCriteria.newBuilder()
            .setOffset(0)
            .setLimit(500);
        int count = 0;
        List<CalendarRow> calendarRows;
        // For example, 1,200 matching rows give pages of 500, 500 and 200. One more query at
        // offset 1,500 returns nothing and ends the loop, leaving count at 1,200.
        do {
            calendarRows = sessionFactory.getDaoFactory().getCalendarDao().getRecursive(calendarFilter, builder);
            // The offset is advanced before the rows are processed, so the next page always starts
            // 500 rows further on.
            builder.setOffset(builder.getOffset().longValue() + builder.getLimit().longValue());
            // Once a legacy root calendar is created, targetFolder stays non-null. Later pages and
            // all their handlers reuse that calendar, so it is created at most once per call.
            if (targetFolder == null && specificLegacyRecovery && !calendarRows.isEmpty()) {
                targetFolder = OutlookUtil.getOrCreateLegacyRootFolder(sessionFactory, targetMailboxId,
                    MessageProcessHelper.getDetailedInfoItems(sessionFactory, sourceParentFolderRow.getType()),
                    "calendars",
                    OutlookUtil.getSpecificLegacyFolder(
                        (String) sessionFactory.peekCachedValue("SOURCE_MAILBOX_NAME_CACHE_KEY"),
                        sourceParentFolderRow));
            }
            // Blob preparation is done per page, before the handlers are queued. Each handler
            // deletes its own prepared blob when it finishes.
            if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
                RepositoryUtil.prepareBlobsForRows(sessionFactory, calendarRows, pointRow, BlobPrefix.OFFICE365_EVENT);
            }
            for (CalendarRow calendarRow : calendarRows) {
                MGCalendarRecoveryHandler handler = new MGCalendarRecoveryHandler(targetMailboxId,
                    sourceParentFolderRow, targetFolder, calendarRow);
                Handler.handle(handler, sessionFactory);
                QueueUtils.offer(handler, queue);
            }
            // Counted after the page's handlers are queued, so count never includes a page that
            // failed to load.
            count += calendarRows.size();
        } while (!calendarRows.isEmpty());
        // count equals the number of handlers queued across all pages.
        sessionFactory.info("Run recovery for {} calendars", count);
    }

    private void restoreData() {
        getSessionFactory().info("Original item: id=\"{}\", subject=\"{}\"", calendarRow.getExternalId(), calendarRow.getSubject());

        // try to find original event
        final String basePath = String.join("/", "users", targetMailboxId,
            "calendars", targetParentFolder.getId(), CalendarGate.EVENT_PATH);
        String path = String.join("/", basePath, EwsUtil.convertToMsGraphFormat(calendarRow.getExternalId()));
        // The blob is read before the lookup, so it is read even when the existing event is then
        // skipped.
        Calendar sourceCalendar = readCalendarBlob();

        // Every Graph call in this class uses the same one-minute read timeout.
        GateCriteria criteria = Office365Util.createCriteriaV1(path).setReadTimeout((int) Constants.MILLIS_IN_MINUTE);
        Calendar calendar = tryToFindCalendar(criteria);
        // This must precede prepareCalendarItem, which reads the subject and the renamed flag that
        // a RENAME sets.
        if (checkBehavior(basePath, calendar)) {
            return;
        }

        Calendar calendarRestoreItem = prepareCalendarItem(sourceCalendar);

        // A body over the 4 MiB request limit (counted in bytes) is replaced by a note and sent
        // afterwards as an attachment.
        Body originalBody = null;
        if (Objects.nonNull(calendarRestoreItem.getBody()) && CommonUtils.valueOrEmpty(calendarRestoreItem.getBody().getContent()).getBytes().length > 4194304) {
            originalBody = calendarRestoreItem.getBody();
            Body overwriteBody = new Body();
            overwriteBody.setContent("Due to technical limitations the text was saved into an attachment.");
            overwriteBody.setContentType(BodyType.TEXT);
            calendarRestoreItem.setBody(overwriteBody);
        }

        // try to create event
        List<CalendarAttachmentRow> attachmentRows = getCalendarAttachments();
        criteria = Office365Util.createCriteriaV1(basePath)
            .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
            .setBody(calendarRestoreItem, BodyFormat.OBJECT);
        Calendar createdCalendar = getSessionFactory().getGateFactory().getCalendarGate().create(criteria);
        // Counted as soon as the create call returns, before the body and attachments are added,
        // so a later attachment failure leaves the event counted.
        getSessionFactory().getDetailedCalendars().getProcessedCount().incrementAndGet();
        getSessionFactory().info("Successfully saved calendar \"{}\" to folder \"{}\":ID=\"{}\"", createdCalendar.getId(),
            targetParentFolder.getDisplayName(), targetParentFolder.getId());

        // The body and attachments go under the newly created event's id, not under the id of any
        // event found earlier.
        path = String.join("/", basePath, createdCalendar.getId());
        // This runs only after the create, because the body attachment needs the new event's id.
        if (originalBody != null) {
            MSGraphUtil.recoverBodyContentAsAttachment(getSessionFactory(), path, originalBody);
        }

        restoreAttachment(String.join("/", path, "attachments"), attachmentRows);
    }

    /**
     * Looks for an existing copy of this event in the target calendar: directly by id for
     * ORIGINAL recovery from a calendar folder, otherwise, or if that finds nothing, by the stored
     * original-id property.
     */
    private Calendar tryToFindCalendar(GateCriteria criteria) {
        getSessionFactory().info("Try to find original calendar: {}", calendarRow.getExternalId());
        // valueOf throws IllegalArgumentException when the stored recovery type is not a
        // RecoveryType name, and that fails the handler.
        RecoveryType recoveryType = RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory()));
        Calendar calendar = null;
        if (recoveryType == RecoveryType.ORIGINAL && FolderType.CALENDAR.equals(sourceParentFolderRow.getType())) {
            calendar = getSessionFactory().getGateFactory().getCalendarGate().get(criteria);
            // Graph gives events no parentFolderId, so unlike messages and contacts a found event
            // is rejected only when a folder is given and it is another one.
            if (Objects.nonNull(calendar) && Objects.nonNull(calendar.getParentFolderId())
                && !Objects.equals(targetParentFolder.getId(), calendar.getParentFolderId())) {
                calendar = null;
            }
        }
        // Also reached when the direct lookup found an event in another calendar and discarded it.
        if (Objects.isNull(calendar)) {
            calendar = findCalendarByOriginalExternalIdProperty();
        }
        return calendar;
    }

    /**
     * Queries the target calendar's events for the original-id property holding this row's
     * external id in Graph format. The query is scoped to that calendar, so the first event of the
     * first page is the match.
     */
    private Calendar findCalendarByOriginalExternalIdProperty() {
        getSessionFactory().info("Try to find original calendar by \"pid\" property: {}", calendarRow.getExternalId());
        // Built the same way as basePath in restoreData, so the search covers only the target
        // calendar.
        final String searchPath = String.join("/", "users", targetMailboxId,
            "calendars", targetParentFolder.getId(), CalendarGate.EVENT_PATH);
        // The id is converted to the Graph format because prepareCalendarItem writes the property
        // in that format.
        final String filter = String.format("singleValueExtendedProperties/Any(ep: ep/id eq '%s' and ep/value eq '%s')",
            OutlookUtil.getOriginalExternalIdPropertyId(),
            EwsUtil.convertToMsGraphFormat(calendarRow.getExternalId()));
        GateCriteria searchCriteria = Office365Util.createCriteriaV1(searchPath)
            .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
            .setParam("$filter", filter);
        IteratorGate<Calendar> gate = getSessionFactory().getGateFactory().getCalendarGate().bind(searchCriteria);
        // Only the first page is checked. When there is no page, the event counts as not found and
        // a new one is created.
        if (!gate.hasNext()) {
            return null;
        }
        return gate.next().stream().findFirst().orElse(null);
    }

    /**
     * Returns true when the caller must stop processing this event; false means a new event should
     * be created, possibly after deleting or renaming.
     */
    private boolean checkBehavior(String basePath, Calendar calendar) {
        if (Objects.nonNull(calendar)) {
            getSessionFactory().info("Destination calendar exists!");
            // valueOf throws IllegalArgumentException for a name that is not an
            // OverwriteBehaviour, and that fails the handler.
            OverwriteBehaviour overwriteBehaviour = OverwriteBehaviour.valueOf(ProtobufUtil.getRecoveryOverwriteBehavior(getSessionFactory()));
            switch (overwriteBehaviour) {
                case SKIP:
                    getSessionFactory().info("Skip calendar!");
                    return true;
                case OVERWRITE:
                    try {
                        getSessionFactory().info("Remove calendar!");
                        GateCriteria removeCriteria = Office365Util.createCriteriaV1(String.join("/", basePath,
                                calendar.getId(), CalendarGate.PERMANENT_DELETE_PATH))
                            .setReadTimeout((int) Constants.MILLIS_IN_MINUTE);
                        // Permanent delete is a POST to the permanentDelete action, so the gate's
                        // create call sends it.
                        getSessionFactory().getGateFactory().getCalendarGate().create(removeCriteria);
                        // After a successful delete the new event keeps its original subject and
                        // gets the original-id marker, because renamed stays false.
                        return false;
                    } catch (Exception ignored) {
                        CommonException.ignore(ignored);
                        getSessionFactory().warn("Unable to delete calendar, go to rename");
                    }
                // Reached directly and by falling through from OVERWRITE when the permanent delete
                // fails, so a failed delete still restores the event under a new subject.
                case RENAME:
                    // The new subject is kept within 255 characters.
                    String newSubject = Office365Util.rename(calendarRow.getSubject(), 255);
                    getSessionFactory().info("Rename calendar \"{}\" => \"{}\"!", calendarRow.getSubject(), newSubject);
                    // The new subject is stored on the row because prepareCalendarItem takes the
                    // subject from the converted row, not from the blob.
                    calendarRow.setSubject(newSubject);
                    renamed = true;
                    return false;
                // Any other behaviour also returns false, so a new event is created next to the
                // existing one without deleting or renaming it.
                default:
                    break;
            }
        } else {
            getSessionFactory().info("Destination calendar NOT exists!");
        }
        return false;
    }

    private Calendar readCalendarBlob() {
        // The row is fetched again by id before the blob read, instead of using calendarRow
        // directly.
        return getSessionFactory().getDaoFactory().getFileDao()
            .read(getSessionFactory().getDaoFactory().getCalendarDao().get(calendarRow.getId()), pointRow, Calendar.class,
                SessionUtil.isV3(getSessionFactory(), pointRow), BlobPrefix.OFFICE365_EVENT);
    }

    /**
     * Builds the create payload: the blob, with the fields it was saved without
     * (CalendarWrapper.cleanCalendarAndGetBytes) laid over from the row, the attendees from their
     * rows, and the server-owned fields cleared.
     */
    private Calendar prepareCalendarItem(Calendar calendar) {
        // Subject, importance, reminder, attachments flag and draft flag come from the row and
        // overwrite the blob's values.
        Calendar rowItem = ApplicationContextProvider.getConversionService().convert(calendarRow, Calendar.class);
        calendar.setSubject(rowItem.getSubject());
        calendar.setImportance(rowItem.getImportance());
        calendar.setReminderOn(rowItem.getReminderOn());
        calendar.setHasAttachments(rowItem.getHasAttachments());
        calendar.setDraft(rowItem.getDraft());
        // Start and end take their time from the row, but the zone used to undo the shift and the
        // all-day flag come from the blob.
        calendar.setStart(toUtcDateTimeZone(rowItem.getStart(), calendar.getOriginalStartTimeZone(), calendar.getAllDay()));
        calendar.setEnd(toUtcDateTimeZone(rowItem.getEnd(), calendar.getOriginalEndTimeZone(), calendar.getAllDay()));
        // The blob's location wins, and the row's location is used only when the blob has none.
        if (Objects.isNull(calendar.getLocation())) {
            calendar.setLocation(rowItem.getLocation());
        }

        // The attendee rows replace the attendees as a whole. With no rows, the event is sent with
        // an empty attendee list.
        List<AttendeeRow> attendeeRows = getSessionFactory().getDaoFactory().getAttendeeDao()
            .getRows(List.of(calendarRow.getId()));
        calendar.setAttendees(attendeeRows.stream()
            .map(row -> ApplicationContextProvider.getConversionService().convert(row, Contact.class))
            .toList());
        // The EWS converter also fills the contact's address list, which a Graph recipient does
        // not have.
        if (Objects.nonNull(calendar.getEventOrganizer())) {
            calendar.getEventOrganizer().setEmailAddresses(null);
        }

        List<ExtendedProperty> singleProperties = new ArrayList<>();
        for (ExtendedProperty property : CommonUtils.valueOrEmpty(calendar.getSingleValueExtendedProperties())) {
            // The item size is computed by the server and the original-id marker is set below.
            if (Objects.equals(OutlookUtil.pidTagHex(OutlookUtil.PID_TAG_ITEM_SIZE), property.getId())
                || Objects.equals(OutlookUtil.getOriginalExternalIdPropertyId(), property.getId())) {
                continue;
            }
            singleProperties.add(property);
        }
        // A renamed copy does not carry the original-id marker, so a later run does not take it
        // for the original. checkBehavior sets the flag before this method runs.
        if (!renamed) {
            // The stored value is the external id in Graph format, the same text
            // findCalendarByOriginalExternalIdProperty filters on.
            singleProperties.add(new ExtendedProperty(OutlookUtil.getOriginalExternalIdPropertyId(),
                EwsUtil.convertToMsGraphFormat(calendarRow.getExternalId())));
        }
        // An empty list is sent as null rather than as an empty array.
        calendar.setSingleValueExtendedProperties(singleProperties.isEmpty() ? null : singleProperties);

        // Runs after the properties are set and before the read-only fields are cleared. It only
        // changes the recurrence.
        correctRecurrence(calendar);

        // clear read-only properties
        calendar.setId(null);
        calendar.setChangeKey(null);
        calendar.setCreatedDateTime(null);
        calendar.setLastModifiedDateTime(null);
        calendar.setParentFolderId(null);
        calendar.seteTag(null);
        calendar.setWebLink(null);
        calendar.setiCalUId(null);
        calendar.setUid(null);
        calendar.setSeriesMasterId(null);
        calendar.setOccurrenceId(null);
        calendar.setResponseStatus(null);
        calendar.setOnlineMeetingInfo(null);
        calendar.setOnlineMeetingUrl(null);
        calendar.setAttachments(null);
        calendar.setBodyPreview(null);
        calendar.setRemoved(null);
        calendar.setError(null);
        // Not a Graph key: the module keeps it in the stored copy only.
        calendar.setImmutableId(null);
        // Graph answers a POST with a transactionId it has seen with that earlier event instead
        // of creating a new one.
        calendar.setTransactionId(null);
        // For events backed up through EWS this holds the AppointmentType name, and it would be
        // sent as @odata.type.
        calendar.setType(null);
        return calendar;
    }

    /**
     * Graph accepts only concrete days, while events backed up through EWS may carry the grouped
     * days weekday, day and weekendDay. A recurrence without a pattern (a regeneration pattern in
     * EWS) cannot be sent, so the event is restored as a single one.
     */
    private void correctRecurrence(Calendar calendar) {
        if (Objects.isNull(calendar.getRecurrence())) {
            return;
        }
        RecurrencePattern pattern = calendar.getRecurrence().getPattern();
        if (Objects.isNull(pattern)) {
            calendar.setRecurrence(null);
            return;
        }
        pattern.setDaysOfWeek(CalendarHelper.getListOfCorrectedMsGraphDayOfWeek(pattern.getDaysOfWeek()));
        pattern.setFirstDayOfWeek(CalendarHelper.getCorrectedMsGraphDayOfWeek(pattern.getFirstDayOfWeek()));
        RecurrenceRange range = calendar.getRecurrence().getRange();
        // Graph takes plain "yyyy-MM-dd" dates; events backed up through EWS keep a timestamp
        // text here.
        if (Objects.nonNull(range)) {
            range.setStartDate(toDateText(range.getStartDate()));
            range.setEndDate(toDateText(range.getEndDate()));
        }
    }

    /**
     * A text longer than 10 characters keeps only its first 10. For example, a 19-character
     * date-time text becomes its 10-character date part. Null and shorter texts pass through
     * unchanged.
     */
    private static String toDateText(String value) {
        return Objects.nonNull(value) && value.length() > 10 ? value.substring(0, 10) : value;
    }

    /**
     * The row keeps a timed event's start and end shifted into its original zone
     * (OutlookCalendarConverter.refreshTimezone), and an all-day event's as they came. This undoes
     * the shift, so the value is sent as UTC, the zone Graph gave it in at backup.
     */
    private static DateTimeZone toUtcDateTimeZone(DateTimeZone rowValue, String originalTimeZone, Boolean allDay) {
        // rowValue must not be null.
        Timestamp dateTime = rowValue.getDateTime();
        // A null all-day flag counts as a timed event, and a missing original zone is read as UTC.
        if (!CommonUtils.valueOrDefault(allDay, false)) {
            MSTimeZone timeZone = MSTimeZone.getUtcByTimezone(CommonUtils.valueOrDefault(originalTimeZone, "UTC"));
            dateTime = OutlookUtil.unbindTimeZone(timeZone, dateTime);
        }
        DateTimeZone dateTimeZone = new DateTimeZone();
        dateTimeZone.setDateTime(dateTime);
        // The result is always labelled UTC, whatever zone the event had.
        dateTimeZone.setTimeZone("UTC");
        return dateTimeZone;
    }

    private List<CalendarAttachmentRow> getCalendarAttachments() {
        List<CalendarAttachmentRow> attachmentRows = getSessionFactory().getDaoFactory().getCalendarAttachmentDao()
            .getRows(Collections.singletonList(calendarRow.getId()));
        // Attachments are processed from largest to smallest size.
        attachmentRows.sort(Comparator.comparingLong(
            (CalendarAttachmentRow row) -> CommonUtils.valueOrDefault(row.getSize(), 0L)).reversed());
        getSessionFactory().info("Calendar has {} attachment items!", attachmentRows.size());
        return attachmentRows;
    }

    private void restoreAttachment(String basePath, List<CalendarAttachmentRow> attachmentRows) {
        // With no attachments, nothing is prepared in or deleted from the blob store.
        if (attachmentRows.isEmpty()) {
            return;
        }
        // preload attachments
        RepositoryUtil.prepareBlobsForRows(getSessionFactory(), attachmentRows, pointRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
        for (CalendarAttachmentRow attachmentRow : attachmentRows) {
            // Reference attachments carry no content, so the empty-size check applies only to
            // the other types.
            if (!Objects.equals(attachmentRow.getType(), "#microsoft.graph.referenceAttachment")
                && CommonUtils.valueOrDefault(attachmentRow.getSize(), 0L) <= 0L) {
                getSessionFactory().warn("Skip {} attachment with empty content. Name=\"{}\", id={}, size={}", attachmentRow.getType(), attachmentRow.getName(), attachmentRow.getId(), attachmentRow.getSize());
                getSessionFactory().addWarning(
                    NotificationService.ID.error390,
                    new ExtendedInfo()
                        .setLocation(basePath)
                        .setInternalId(attachmentRow.getId())
                        .setDateTime(DateTime.now())
                        .setSourceObject(calendarRow.getSubject())
                        .setSystemErrorCode(NotificationService.ID.error390.name())
                        .setErrorDescription("Impossible to recovery attachment: with empty content")
                );
                continue;
            }
            try {
                handleChild(new MGAttachmentRecoveryHandler<>(basePath, pointRow,
                    BlobPrefix.OFFICE365_EVENT_ATTACHMENT, attachmentRow));
            } catch (CommonException ex) {
                // Only the size-limit error is turned into a warning and skipped; any other failure
                // aborts the rest of the attachments and the event.
                if (!Objects.equals(ex.getCode(), ExceptionCode.MESSAGE_SIZE_EXCEEDED)) {
                    throw ex;
                }
                getSessionFactory().warn("Skip {} attachment: event exceeds the maximum supported size. Name=\"{}\", id={}, size={}", attachmentRow.getType(), attachmentRow.getName(), attachmentRow.getId(), attachmentRow.getSize());
                getSessionFactory().addWarning(
                    NotificationService.ID.error3901,
                    new ExtendedInfo()
                        .setLocation(basePath)
                        .setInternalId(attachmentRow.getId())
                        .setDateTime(DateTime.now())
                        .setSourceObject(calendarRow.getSubject())
                        .setSystemErrorCode(NotificationService.ID.error3901.name())
                        .setErrorDescription("Impossible to recovery attachment: event exceeds the maximum supported size")
                );
                continue;
            }
            // Counted only for attachments that were actually restored.
            getSessionFactory().getDetailedCalendarAttachments().getProcessedCount().incrementAndGet();
        }
        // delete temp attachment files
        RepositoryUtil.deletedPreparedBlobs(getSessionFactory(), attachmentRows, BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
    }
}
