package com.company.office365.outlook.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.handler.Handler;
import com.company.core.handler.VoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RestUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.outlook.dao.model.AttendeeRow;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Body;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.DateTimeZone;
import com.company.office365.outlook.gate.model.item.DayOfTheWeek;
import com.company.office365.outlook.gate.model.item.Importance;
import com.company.office365.outlook.gate.model.item.RecurrencePattern;
import com.company.office365.outlook.gate.model.item.RecurrenceRange;
import com.company.office365.outlook.util.CalendarHelper;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.MSTimeZone;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.QueueUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.controller.data.ExtendedInfo;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.enumeration.property.DefaultExtendedPropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SendCancellationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsMode;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.AppointmentSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.Attendee;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.StringList;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.joda.time.DateTime;

/**
 * Restores one backed-up calendar event into a mailbox folder through EWS. restoreAllCalendars
 * builds one handler per stored event and queues it, and each queued handler does its work in
 * executeConcurrentProcess.
 */
public class EwsCalendarRecoveryHandler extends VoidHandler<OutlookSessionFactory<?, ?>> implements ConcurrentHandler {

    /**
     * The concrete days that EWS can write as one grouped day in a relative pattern. Graph lists
     * the days one by one, so a "first weekday" series comes back as five days.
     */
    private static final Set<DayOfTheWeek> WEEK_DAYS = EnumSet.of(DayOfTheWeek.MONDAY, DayOfTheWeek.TUESDAY,
            DayOfTheWeek.WEDNESDAY, DayOfTheWeek.THURSDAY, DayOfTheWeek.FRIDAY);
    /**
     * Saturday and Sunday, the concrete days of EWS's WeekendDay group.
     */
    private static final Set<DayOfTheWeek> WEEKEND_DAYS = EnumSet.of(DayOfTheWeek.SATURDAY, DayOfTheWeek.SUNDAY);

    private final String targetMailbox;
    private final UserRow userRow;
    private final FolderRow sourceParentFolderRow;
    private final FolderId targetParentFolderId;
    private final CalendarRow calendarRow;
    /**
     * Loaded in executeConcurrentProcess and null until then. readCalendarBlob and the attachment
     * worker read it.
     */
    private PointRow pointRow;
    /**
     * Read from the session's recovery settings at the start of every run, before checkBehavior
     * uses it.
     */
    private OverwriteBehaviour overwriteBehaviour;

    /**
     * Only stores the arguments and does no I/O; the work waits for executeConcurrentProcess.
     */
    public EwsCalendarRecoveryHandler(String targetMailbox,
                                      UserRow userRow,
                                      FolderRow sourceParentFolderRow,
                                      FolderId targetParentFolderId,
                                      CalendarRow calendarRow) {
        this.targetMailbox = targetMailbox;
        this.userRow = userRow;
        this.sourceParentFolderRow = sourceParentFolderRow;
        this.targetParentFolderId = targetParentFolderId;
        this.calendarRow = calendarRow;
    }

    @Override
    public void executeConcurrentProcess() {
        // The handler blocks first if another handler currently holds the session-wide
        // wait-for-retry flag.
        getSessionFactory().checkWaitForRetry();

        // Enum.valueOf throws IllegalArgumentException for a name with no matching constant.
        overwriteBehaviour = OverwriteBehaviour.valueOf(ProtobufUtil.getRecoveryOverwriteBehavior(getSessionFactory()));
        try {
            PointRow pointFilter = new PointRow();
            pointFilter.setId(calendarRow.getPointId());
            pointRow = getSessionFactory().getDaoFactory().getPointDao().get(pointFilter);
            // Without the recovery point neither the event blob nor its attachment blobs can be
            // read, so the handler stops here.
            if (Objects.isNull(pointRow)) {
                throw CommonException.build("RecoveryPoint not received \"%s\".", calendarRow.getPointId());
            }
            restoreData();
        } finally {
            // clean up the event blob prepared by restoreAllCalendars
            RepositoryUtil.deletedPreparedBlobs(getSessionFactory(), Collections.singletonList(calendarRow),
                    BlobPrefix.OFFICE365_EVENT);
        }
    }

    /**
     * Pages through the live events of the source folder across the given points, and builds,
     * prepares and queues one handler per event.
     */
    public static void restoreAllCalendars(OutlookSessionFactory<?, ?> sessionFactory,
                                           String targetMailbox,
                                           UserRow userRow,
                                           PointRow pointRow,
                                           List<String> allPointIds,
                                           FolderRow sourceParentFolderRow,
                                           FolderId targetParentFolderId,
                                           BlockingQueue<ConcurrentHandler> queue) {
        final CalendarRow calendarFilter = new CalendarRow();
        calendarFilter.setFolderId(sourceParentFolderRow.getId());
        // status column
        calendarFilter.setColumnValue(20, Condition.create(Status.DELETE));
        // point id column
        calendarFilter.setColumnValue(8, allPointIds);

        // Pages of 500 rows, so each blob preparation and attachment lookup covers one bounded
        // batch.
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(500);
        List<CalendarRow> calendarRows;
        // Total rows queued; used only for the log line below.
        int count = 0;
        do {
            calendarRows = sessionFactory.getDaoFactory().getCalendarDao().getRecursive(calendarFilter, daoCriteriaBuilder);
            // The offset advances before the rows are processed, so the next page always starts
            // one page further on; the empty page ends the loop.
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());

            // Stream repositories need the event and attachment blobs prepared before the handlers
            // read them. The handlers and the attachment worker delete them again.
            if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory) && !calendarRows.isEmpty()) {
                RepositoryUtil.prepareBlobsForRows(sessionFactory, calendarRows, pointRow, BlobPrefix.OFFICE365_EVENT);
                // Attachment rows are fetched for the whole page in one query rather than one per
                // event.
                List<String> calendarRowIds = calendarRows.stream().map(CalendarRow::getId).collect(Collectors.toList());
                List<CalendarAttachmentRow> attachmentRows = sessionFactory.getDaoFactory().getCalendarAttachmentDao()
                        .getRows(calendarRowIds);
                RepositoryUtil.prepareBlobsForRows(sessionFactory, attachmentRows, pointRow,
                        BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
            }

            for (CalendarRow calendarRow : calendarRows) {
                EwsCalendarRecoveryHandler handler = new EwsCalendarRecoveryHandler(targetMailbox,
                        userRow,
                        sourceParentFolderRow,
                        targetParentFolderId,
                        calendarRow);
                // Handler.handle binds the session factory to the handler before it is queued.
                Handler.handle(handler, sessionFactory);
                QueueUtils.offer(handler, queue);
            }
            count += calendarRows.size();
        } while (!calendarRows.isEmpty());

        sessionFactory.info("Run recovery for {} calendars", count);
    }

    /**
     * Saves the event, retrying with growing timeouts and sleeps, then restores its attachments.
     * It returns early when the overwrite rule says to skip.
     */
    private void restoreData() {
        getSessionFactory().info("Calendar original item: id=\"{}\", subject=\"{}\"", calendarRow.getExternalId(), calendarRow.getSubject());

        // The blob is read once: it holds the original time zones and the all-day flag, which the
        // start used by the search below depends on.
        Calendar calendarRestoreItem = readCalendarBlob();
        // The search matches Start exactly. This value must equal the Start that prepareEwsItem
        // writes, which goes through the same toUtcDate.
        Date start = toUtcDate(calendarRow.getStart(), calendarRestoreItem.getOriginalStartTimeZone(), calendarRestoreItem.getAllDay());

        // False until the first save attempt. It chooses between applying the overwrite rule and
        // searching for a copy that is already saved.
        boolean needApplyBehavior = false;
        int attempts = 0;
        // Switches to false at most once and never back. From then on, saves go into the Calendar
        // folder and the item is moved afterwards.
        boolean useDirectSaveToTargetFolder = true;
        // True only while this handler holds the session-wide wait-for-retry flag; the finally
        // clears the flag only in that case.
        boolean isWaitForRetry = false;
        Item item = null;
        // Read before the EWS session opens, largest first.
        List<CalendarAttachmentRow> attachmentRows = getAttachmentRows();

        try (ExchangeService exchangeService = EwsUtil.getEwsService(getSessionFactory(), userRow)) {
            while (true) {
                getSessionFactory().isAborted();

                try {
                    // The timeout grows with the attempt number, so later retries wait longer for
                    // a reply.
                    exchangeService.setTimeout(RestUtil.getTimeoutByAttempt(attempts));
                    // Set again on every pass, not once, so each retry goes out with the header
                    // freshly set.
                    EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);

                    // The overwrite rule is applied only on the first pass. A retry after a failed
                    // save must not delete, rename or skip on account of a copy this handler may
                    // have created itself.
                    if (!needApplyBehavior) {
                        // Binding by the stored id finds the event itself, but only on ORIGINAL
                        // recovery or for a public folder.
                        item = tryToGetOriginalItem(exchangeService);
                        if (item == null) {
                            // Otherwise, look for a copy from an earlier restore by its
                            // OriginalExternalId stamp.
                            item = findEwsItemByOriginalExternalIdProperty(exchangeService, targetParentFolderId, start);
                        }
                        // checkBehavior may rename the row's subject. prepareEwsItem below reads
                        // the subject from the row, so the saved event gets the new name.
                        if (checkBehavior(item)) {
                            return;
                        }
                    } else {
                        // A failed save may still have reached the server. Looking for the
                        // OriginalExternalId stamp avoids creating a duplicate on retry.
                        item = findEwsItemByOriginalExternalIdProperty(exchangeService, targetParentFolderId, start);
                        if (item != null) {
                            // The found copy becomes the target for the attachments below. It is
                            // counted here because the failed pass broke off before its own count.
                            getSessionFactory().info("Successfully saved item \"{}\" to folder \"{}\"", item.getId().getUniqueId(), sourceParentFolderRow.getDisplayName());
                            OutlookUtil.getDetailedItemInfo(getSessionFactory(), sourceParentFolderRow.getType()).getProcessedCount().incrementAndGet();
                            break;
                        }
                    }

                    // Set before the save, so any exception from here on makes the next pass
                    // search for an already-saved item first.
                    needApplyBehavior = true;
                    // The appointment is rebuilt on every attempt, so no state from a half-saved
                    // item is reused.
                    Appointment appointment = prepareEwsItem(exchangeService, calendarRestoreItem);
                    // SendToNone: restoring an event must not send meeting requests to its
                    // attendees.
                    if (useDirectSaveToTargetFolder) {
                        appointment.save(targetParentFolderId, SendInvitationsMode.SendToNone);
                        getSessionFactory().info("Successfully saved item \"{}\" to folder \"{}\"", appointment.getId().getUniqueId(), sourceParentFolderRow.getDisplayName());
                    } else {
                        // Fallback after the direct save failed: the event goes into the mailbox's
                        // Calendar folder and is moved to the target after its attachments.
                        FolderId calendarsRootFolder = EwsUtil.getFolderIdLinkedToMailbox(targetMailbox, WellKnownFolderName.Calendar);
                        // The fallback folder is the Calendar folder of targetMailbox, resolved
                        // again on each attempt.
                        appointment.save(calendarsRootFolder, SendInvitationsMode.SendToNone);
                    }
                    // The attachments go onto this saved appointment, and on the fallback path it
                    // is also the item that gets moved.
                    item = appointment;
                    OutlookUtil.getDetailedItemInfo(getSessionFactory(), sourceParentFolderRow.getType()).getProcessedCount().incrementAndGet();
                    break;
                } catch (Exception ex) {
                    // Every failure is cached on the session under "EWS_EXCEPTION", whether it is
                    // retried or not.
                    getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                    boolean repeatableError = EwsUtil.isRepeatableError(ex);

                    // The post-increment compares the old value, so old values 0 to 20 allow 21
                    // retries. Non-repeatable errors count too, so the fallback's own retry budget
                    // starts from the count already used.
                    if (attempts++ <= 20 && repeatableError) {
                        // Only one handler on the session owns the wait-for-retry flag; the others
                        // wait on it, so concurrent handlers back off together.
                        if (isWaitForRetry || getSessionFactory().isWaitForRetry().compareAndSet(false, true)) {
                            if (!isWaitForRetry) {
                                isWaitForRetry = true;
                                getSessionFactory().info("Wait for retry flag is set for recover calendar \"{}\". External Id {}", calendarRow.getSubject(), calendarRow.getExternalId());
                            }
                        } else {
                            getSessionFactory().checkWaitForRetry();
                        }
                        // The count is read after the increment, so the first wait uses attempt 1.
                        long ewsTimeoutByAttempt = EwsUtil.getEwsTimeoutByAttempt(attempts);
                        getSessionFactory().info("Retry attempt to recover calendar \"{}\". Attempt {}, Waiting {} ms, error: {}", calendarRow.getSubject(), attempts, ewsTimeoutByAttempt, ex.getMessage());
                        ThreadUtils.sleep(ewsTimeoutByAttempt);
                        continue;
                    }

                    // After retries are used up, or on a non-repeatable error, a direct save gets
                    // one more chance through the Calendar folder. continue skips the back-off, so
                    // the fallback is tried at once.
                    if (useDirectSaveToTargetFolder) {
                        getSessionFactory().info("Failed direct save calendar, \"{}\"", ex.getMessage());
                        useDirectSaveToTargetFolder = false;
                        continue;
                    }

                    // Reached only after the fallback save has also failed. The two messages tell
                    // a non-repeatable error apart from exhausted retries.
                    if (!repeatableError) {
                        throw CommonException.build(ex, "Failed to recover calendar. Exception is not repeatable. Exception: {}", ex.getMessage());
                    }

                    throw CommonException.build(ex, "Failed to recover calendar. Max attempts {} reached. Exception: {}", attempts, ex.getMessage());
                }
            }

            // Attachments are added once the event exists on the server; on the fallback path this
            // happens while it is still in the Calendar folder, before the move.
            if (!attachmentRows.isEmpty()) {
                // item is never null here, because the loop breaks only after a save or after
                // finding a saved copy.
                getAttachmentHandler(getSessionFactory(), exchangeService, item, attachmentRows).recoverAttachments();
            }

            if (!useDirectSaveToTargetFolder) {
                // The move comes after the attachments, so they travel with the event; a failed
                // move is only logged.
                moveItemToTargetFolder(item);
            }
        } finally {
            // The flag is released only by the handler that set it, and always, otherwise every
            // other handler calling checkWaitForRetry would stay blocked.
            if (isWaitForRetry) {
                getSessionFactory().isWaitForRetry().compareAndSet(true, false);
                getSessionFactory().info("Wait for retry flag is released for recover calendar \"{}\". External Id {}", calendarRow.getSubject(), calendarRow.getExternalId());
            }
        }
    }

    private List<CalendarAttachmentRow> getAttachmentRows() {
        // Holds one event's rows and is sorted in place, so the DAO must return a modifiable list.
        // A null size counts as 0, so those attachments come last.
        List<CalendarAttachmentRow> attachmentRows = getSessionFactory().getDaoFactory().getCalendarAttachmentDao()
                .getRows(Collections.singletonList(calendarRow.getId()));
        // handle big files first
        attachmentRows.sort(Comparator.comparingLong((CalendarAttachmentRow row) -> CommonUtils.valueOrDefault(row.getSize(), 0L)).reversed());
        return attachmentRows;
    }

    /**
     * A failed move is only logged: the event stays in the Calendar folder and still counts as
     * restored.
     */
    private void moveItemToTargetFolder(Item item) {
        getSessionFactory().info("Move to \"{}\"", targetParentFolderId.getUniqueId());
        try {
            // The item returned by move is logged instead of the old reference; a null result
            // keeps the old one.
            Item itemAppointment = item.move(targetParentFolderId);
            if (Objects.nonNull(itemAppointment)) {
                item = itemAppointment;
            }
            getSessionFactory().info("Successfully saved item \"{}\" to folder \"{}\"", item.getId().getUniqueId(), sourceParentFolderRow.getDisplayName());
        } catch (Exception ex) {
            getSessionFactory().warn("Failed to move calendar item to \"{}\": {}", targetParentFolderId.getUniqueId(), ex.getMessage());
            CommonException.ignore(ex);
        }
    }

    /**
     * A worker for calendar attachments only: it fixes the item type name, blob prefix and
     * counters, and restores the rows onto targetItem.
     */
    private EwsItemAttachmentRecoveryWorker<CalendarAttachmentRow> getAttachmentHandler(OutlookSessionFactory<?, ?> sessionFactory,
                                                                                        ExchangeService exchangeService,
                                                                                        Item targetItem,
                                                                                        List<CalendarAttachmentRow> attachmentRows) {
        return new EwsItemAttachmentRecoveryWorker<>(sessionFactory,
                exchangeService,
                pointRow,
                sourceParentFolderRow,
                targetItem,
                attachmentRows) {

            @Override
            public String getItemType() {
                return "calendar";
            }

            @Override
            public BlobPrefix getAttachmentBlobPrefix() {
                return BlobPrefix.OFFICE365_EVENT_ATTACHMENT;
            }

            @Override
            public DetailedInfo getAttachmentDetailedInfo() {
                // Attachment counts go to the session's calendar attachment info, kept apart from
                // the event counts.
                return sessionFactory.getDetailedCalendarAttachments();
            }
        };
    }

    /**
     * Returns the original event only when it still exists in the target folder, and looks for it
     * only on ORIGINAL recovery or for public folders.
     */
    private Item tryToGetOriginalItem(ExchangeService service) {
        RecoveryType recoveryType = RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory()));
        if (!Objects.equals(recoveryType, RecoveryType.ORIGINAL) && !FolderType.PUBLIC_FOLDER.equals(sourceParentFolderRow.getType())) {
            getSessionFactory().debug("Skip attempt to find original calendar, RecoveryType: \"{}\", FolderRow: \"{}\"", recoveryType, sourceParentFolderRow);
            return null;
        }

        // Counts bind retries only; a retry with a converted id does not add to it.
        int attempts = 0;
        while (true) {
            try {
                // Every bind uses the timeout for attempt 5. It stays on the shared service, so a
                // save on the same pass runs with it too.
                service.setTimeout(RestUtil.getTimeoutByAttempt(5));
                EwsUtil.addHeaderToken(getSessionFactory(), service);
                Item item = service.bindToItem(EwsUtil.convertToEwsId(calendarRow.getExternalId()), PropertySet.getFirstClassProperties());

                // An event bound by id but living in another folder counts as absent, so recovery
                // creates a new copy instead of touching it.
                if (Objects.nonNull(item) && item.getParentFolderId().getUniqueId().equals(targetParentFolderId.getUniqueId())) {
                    return item;
                }
                return null;
            } catch (Exception ex) {
                getSessionFactory().info("Failed to bind calendar item with external id \"{}\". Attempt {}, error: ({})=>{}", calendarRow.getExternalId(), attempts, ex.getClass(), ex.getMessage());

                // A malformed id is converted once and the bind retried with the new id. It is
                // written back to calendarRow, so the search and the OriginalExternalId stamp use
                // it too.
                if (ex instanceof ServiceResponseException &&
                        (EwsUtil.isInvalidIdMalformedError((ServiceResponseException) ex) ||
                                EwsUtil.isImmutableIdMalformedError((ServiceResponseException) ex))) {
                    // The path is "users/" followed by the user's external id.
                    String basePath = String.join("/", "users", userRow.getExternalId());
                    String externalId = EwsUtil.tryToConvertMalformedId((ServiceResponseException) ex, getSessionFactory(), basePath, calendarRow.getExternalId());

                    if (Objects.nonNull(externalId)) {
                        calendarRow.setExternalId(externalId);
                        continue;
                    }

                    // An id that cannot be converted counts as no original, so a new copy is made.
                    return null;
                }

                // An event missing on the server is a normal result.
                if (ex instanceof ServiceResponseException && Objects.equals(ServiceError.ErrorItemNotFound, ((ServiceResponseException) ex).getErrorCode())) {
                    return null;
                }

                // Same post-increment rule as restoreData: a retry happens while the old value is
                // at most MAX_RETRY_COUNT_BIND_ATTEMPTS.
                if (attempts++ <= EwsUtil.MAX_RETRY_COUNT_BIND_ATTEMPTS && EwsUtil.isRepeatableError(ex)) {
                    // A read timeout waits a flat ten seconds instead of the growing back-off.
                    if (ex instanceof ServiceRequestException && ex.getMessage().contains("Read timed out")) {
                        ThreadUtils.sleep(Constants.MILLIS_IN_TEN_SECONDS);
                        getSessionFactory().info("Retry bind calendar item after read timed out.");
                    } else {
                        ThreadUtils.sleep(EwsUtil.getEwsTimeoutByAttempt(attempts));
                        getSessionFactory().info("Retry bind calendar item");
                    }
                    continue;
                }

                throw CommonException.build(ex, "Failed to bind calendar item");
            }
        }
    }

    /**
     * Returns true when recovery of this event should stop: it is skipped, or an existing item
     * could not be removed. A null item, a successful overwrite and a rename return false.
     */
    private boolean checkBehavior(Item item) throws ServiceLocalException {
        if (Objects.nonNull(item)) {
            String itemClass = item.getItemClass();
            getSessionFactory().info("Destination {} exists!", itemClass);

            // Set before restoreData, and valueOf never returns null, so this switch always has a
            // value.
            switch (overwriteBehaviour) {
                case SKIP:
                    getSessionFactory().info("Skip {}!", itemClass);
                    return true;
                case OVERWRITE:
                    // Public folder items are never deleted for overwrite; they are skipped.
                    if (Objects.equals(sourceParentFolderRow.getType(), FolderType.PUBLIC_FOLDER)) {
                        getSessionFactory().info("Skip {}!", itemClass);
                        return true;
                    }
                    try {
                        getSessionFactory().info("Remove {}!", itemClass);
                        // Deleting a meeting would otherwise send cancellations to its attendees.
                        if (item instanceof Appointment) {
                            ((Appointment) item).delete(DeleteMode.HardDelete, SendCancellationsMode.SendToNone);
                        } else {
                            // HardDelete removes the item permanently rather than moving it to
                            // Deleted Items.
                            item.delete(DeleteMode.HardDelete);
                        }
                    } catch (Throwable th) {
                        // A failed delete ends recovery of this one event with a warning, instead
                        // of failing the whole run.
                        CommonException.ignore(th);
                        String errorDescription;
                        String errorLog;
                        // String.valueOf keeps a null message from throwing here.
                        if (String.valueOf(th.getMessage()).contains("Object cannot be deleted")) {
                            errorDescription = "Some items could not be recovered because Microsoft does not" +
                                    " allow removing existing items for the specific overwrite behaviour";
                            errorLog = String.format("Skip \"%s\" calendar because Microsoft does not allow removing inside the specific folder",
                                    calendarRow.getSubject());
                        } else {
                            errorDescription = th.getMessage();
                            errorLog = String.format("Failed to remove existing calendar \"%s\": %s", calendarRow.getSubject(), th.getMessage());
                        }
                        getSessionFactory().warn(errorLog);
                        // Raises one error390 warning per event, carrying the folder path and
                        // external id so the event can be found.
                        getSessionFactory().addWarning(NotificationService.ID.error390,
                                new ExtendedInfo()
                                        .setLocation(OutlookUtil.getFullFolderPath(getSessionFactory(), sourceParentFolderRow))
                                        .setInternalId(calendarRow.getExternalId())
                                        .setDateTime(DateTime.now())
                                        .setSourceObject(sourceParentFolderRow.getDisplayName())
                                        .setSystemErrorCode(NotificationService.ID.error390.name())
                                        .setErrorDescription(errorDescription));
                        return true;
                    }
                    break;
                case RENAME:
                    // The new subject replaces the row's, so the saved event and the later
                    // searches on retry use it.
                    String newSubject = Office365Util.rename(calendarRow.getSubject(), 255);
                    getSessionFactory().info("Rename {} \"{}\" => \"{}\"!", itemClass, calendarRow.getSubject(), newSubject);
                    calendarRow.setSubject(newSubject);
                    break;
                // Any other behaviour saves a new copy next to the existing item without touching
                // it.
                default:
                    break;
            }
        } else {
            getSessionFactory().info("Destination item NOT exists!");
        }
        return false;
    }

    /**
     * Builds an unsaved EWS appointment from the stored event; calling it does not touch the
     * server.
     */
    private Appointment prepareEwsItem(ExchangeService service, Calendar calendarRestoreItem) throws Exception {
        // This runs first, so the subject, times and attendees below come from the row rather than
        // the blob.
        prepareCalendarItem(calendarRestoreItem);

        Appointment appointment = new Appointment(service);
        appointment.setSubject(calendarRestoreItem.getSubject());
        Body body = calendarRestoreItem.getBody();
        // A body without content is left unset rather than written empty.
        if (Objects.nonNull(body) && Objects.nonNull(body.getContent())) {
            appointment.setBody(EwsUtil.convertBody(body));
        }

        // A null all-day flag counts as false here and in toUtcDate, so both sides agree the event
        // is timed.
        boolean allDay = CommonUtils.valueOrDefault(calendarRestoreItem.getAllDay(), false);
        appointment.setIsAllDayEvent(allDay);
        // Start and end are UTC instants set by prepareCalendarItem. No start or end time zone is
        // set on the appointment.
        appointment.setStart(calendarRestoreItem.getStart().getDateTime());
        appointment.setEnd(calendarRestoreItem.getEnd().getDateTime());

        if (Objects.nonNull(calendarRestoreItem.getLocation()) && StringUtils.notEmpty(calendarRestoreItem.getLocation().getDisplayName())) {
            appointment.setLocation(calendarRestoreItem.getLocation().getDisplayName());
        }
        // A missing importance is written as NORMAL rather than left to the server.
        appointment.setImportance(EwsUtil.convertImportance(CommonUtils.valueOrDefault(calendarRestoreItem.getImportance(), Importance.NORMAL)));
        // An empty list is skipped, so no empty categories are sent.
        if (Objects.nonNull(calendarRestoreItem.getCategories()) && !calendarRestoreItem.getCategories().isEmpty()) {
            appointment.setCategories(new StringList(calendarRestoreItem.getCategories()));
        }
        if (Objects.nonNull(calendarRestoreItem.getSensitivity())) {
            appointment.setSensitivity(CalendarHelper.toEwsSensitivity(calendarRestoreItem.getSensitivity()));
        }
        if (Objects.nonNull(calendarRestoreItem.getShowAs())) {
            appointment.setLegacyFreeBusyStatus(CalendarHelper.toEwsLegacyFreeBusyStatus(calendarRestoreItem.getShowAs()));
        }

        boolean reminderOn = CommonUtils.valueOrDefault(calendarRestoreItem.getReminderOn(), false);
        // The flag is always written; the minutes are written only when the reminder is on and the
        // value is known.
        appointment.setIsReminderSet(reminderOn);
        if (reminderOn && Objects.nonNull(calendarRestoreItem.getReminderMinutesBeforeStart())) {
            appointment.setReminderMinutesBeforeStart(calendarRestoreItem.getReminderMinutesBeforeStart());
        }

        // The event start serves as the start date for a range that has none of its own.
        Recurrence recurrence = toEwsRecurrence(calendarRestoreItem.getRecurrence(), calendarRestoreItem.getStart().getDateTime());
        if (Objects.nonNull(recurrence)) {
            appointment.setRecurrence(recurrence);
        }

        // Attendees come from the attendee rows set by prepareCalendarItem, not from the blob.
        for (Contact attendee : CommonUtils.valueOrEmpty(calendarRestoreItem.getAttendees())) {
            // An attendee without an address cannot be invited, and EWS rejects it.
            if (Objects.isNull(attendee.getEmailAddress()) || StringUtils.isEmpty(attendee.getEmailAddress().getAddress())) {
                continue;
            }
            Attendee ewsAttendee = new Attendee(attendee.getEmailAddress().getName(), attendee.getEmailAddress().getAddress());
            // The row form stores OPTIONAL for an attendee without a type, so null is treated
            // the same.
            if (Objects.isNull(attendee.getType())) {
                appointment.getOptionalAttendees().add(ewsAttendee);
                continue;
            }
            switch (attendee.getType()) {
                case REQUIRED:
                    appointment.getRequiredAttendees().add(ewsAttendee);
                    break;
                case RESOURCE:
                    appointment.getResources().add(ewsAttendee);
                    break;
                default:
                    appointment.getOptionalAttendees().add(ewsAttendee);
                    break;
            }
        }

        // This stamp is what findEwsItemByOriginalExternalIdProperty looks for to detect an
        // earlier restore, on retry and on later runs.
        appointment.setExtendedProperty(new ExtendedPropertyDefinition(DefaultExtendedPropertySet.PublicStrings, "OriginalExternalId", MapiPropertyType.String), calendarRow.getExternalId());
        return appointment;
    }

    private Calendar readCalendarBlob() {
        // The row is fetched again by id for the blob lookup. On stream repositories this reads
        // the blob that restoreAllCalendars prepared and executeConcurrentProcess deletes.
        return getSessionFactory().getDaoFactory().getFileDao().read(
                getSessionFactory().getDaoFactory().getCalendarDao().get(calendarRow.getId()), pointRow, Calendar.class,
                SessionUtil.isV3(getSessionFactory(), pointRow), BlobPrefix.OFFICE365_EVENT);
    }

    /**
     * The blob was saved without the fields the row keeps (CalendarWrapper.cleanCalendarAndGetBytes),
     * so they are laid over it from the row, attendees included. It runs on every attempt, so the
     * subject follows a RENAME.
     */
    private void prepareCalendarItem(Calendar calendar) {
        // The conversion builds a full Calendar from the row, but only the fields set below are
        // taken from it.
        Calendar rowItem = ApplicationContextProvider.getConversionService().convert(calendarRow, Calendar.class);
        calendar.setSubject(rowItem.getSubject());
        calendar.setImportance(rowItem.getImportance());
        calendar.setReminderOn(rowItem.getReminderOn());
        calendar.setHasAttachments(rowItem.getHasAttachments());
        calendar.setDraft(rowItem.getDraft());
        calendar.setStart(toUtcDateTimeZone(rowItem.getStart(), calendar.getOriginalStartTimeZone(), calendar.getAllDay()));
        calendar.setEnd(toUtcDateTimeZone(rowItem.getEnd(), calendar.getOriginalEndTimeZone(), calendar.getAllDay()));
        // The blob's location wins when it has one; the row's location is only a fallback.
        if (Objects.isNull(calendar.getLocation())) {
            calendar.setLocation(rowItem.getLocation());
        }

        // Attendees are always replaced by the list from the rows, even when the blob had some;
        // with no rows the list is empty.
        List<AttendeeRow> attendeeRows = getSessionFactory().getDaoFactory().getAttendeeDao()
                .getRows(List.of(calendarRow.getId()));
        calendar.setAttendees(attendeeRows.stream()
                .map(row -> ApplicationContextProvider.getConversionService().convert(row, Contact.class))
                .collect(Collectors.toList()));
        getSessionFactory().log("prepare", calendarRow);
    }

    /**
     * rowValue and its date-time must be non-null. The result is always labelled "UTC".
     */
    private static DateTimeZone toUtcDateTimeZone(DateTimeZone rowValue, String originalTimeZone, Boolean allDay) {
        DateTimeZone dateTimeZone = new DateTimeZone();
        dateTimeZone.setDateTime(new Timestamp(toUtcDate(rowValue.getDateTime(), originalTimeZone, allDay).getTime()));
        dateTimeZone.setTimeZone("UTC");
        return dateTimeZone;
    }

    /**
     * The row keeps a timed event's start and end shifted into its original zone
     * (OutlookCalendarConverter.refreshTimezone), and an all-day event's as they came. This undoes
     * the shift, so the result is the UTC instant again.
     */
    private static Date toUtcDate(Timestamp rowValue, String originalTimeZone, Boolean allDay) {
        // An all-day event's value is taken as stored, with no zone shift.
        if (CommonUtils.valueOrDefault(allDay, false)) {
            return new Date(rowValue.getTime());
        }
        // A missing original zone falls back to "UTC".
        MSTimeZone timeZone = MSTimeZone.getUtcByTimezone(CommonUtils.valueOrDefault(originalTimeZone, "UTC"));
        return new Date(OutlookUtil.unbindTimeZone(timeZone, rowValue).getTime());
    }

    /**
     * Maps the stored Graph-shaped recurrence to an EWS one. A missing or regeneration pattern
     * (stored without a pattern) gives null, and the event is restored as a single one.
     */
    private Recurrence toEwsRecurrence(com.company.office365.outlook.gate.model.item.Recurrence recurrence, Date start) throws Exception {
        if (Objects.isNull(recurrence) || Objects.isNull(recurrence.getPattern()) || Objects.isNull(recurrence.getPattern().getType())) {
            return null;
        }
        RecurrencePattern pattern = recurrence.getPattern();
        // A null day list is treated as empty, so the checks below need no null test.
        List<DayOfTheWeek> days = CommonUtils.valueOrEmpty(pattern.getDaysOfWeek());
        // EWS refuses an interval below 1; Graph leaves it 0 for yearly patterns.
        int interval = Math.max(1, pattern.getInterval());

        Recurrence ewsRecurrence;
        switch (pattern.getType()) {
            case DAILY:
                Recurrence.DailyPattern dailyPattern = new Recurrence.DailyPattern();
                dailyPattern.setInterval(interval);
                ewsRecurrence = dailyPattern;
                break;
            case WEEKLY:
                // A weekly pattern without days cannot be written, so the event is restored as a
                // single one.
                if (days.isEmpty()) {
                    return null;
                }
                Recurrence.WeeklyPattern weeklyPattern = new Recurrence.WeeklyPattern();
                weeklyPattern.setInterval(interval);
                for (DayOfTheWeek day : days) {
                    weeklyPattern.getDaysOfTheWeek().add(CalendarHelper.toEwsGraphDayOfWeek(day));
                }
                ewsRecurrence = weeklyPattern;
                break;
            case ABSOLUTE_MONTHLY:
                Recurrence.MonthlyPattern monthlyPattern = new Recurrence.MonthlyPattern();
                monthlyPattern.setInterval(interval);
                monthlyPattern.setDayOfMonth(pattern.getDayOfMonth());
                ewsRecurrence = monthlyPattern;
                break;
            case RELATIVE_MONTHLY:
                if (days.isEmpty()) {
                    return null;
                }
                Recurrence.RelativeMonthlyPattern relativeMonthlyPattern = new Recurrence.RelativeMonthlyPattern();
                relativeMonthlyPattern.setInterval(interval);
                relativeMonthlyPattern.setDayOfTheWeek(toEwsRelativeDay(days));
                relativeMonthlyPattern.setDayOfTheWeekIndex(CalendarHelper.toEwsDayOfTheWeekIndex(pattern.getIndex()));
                ewsRecurrence = relativeMonthlyPattern;
                break;
            case ABSOLUTE_YEARLY:
                // Yearly patterns get no interval here, so Graph's 0 for them is never used.
                Recurrence.YearlyPattern yearlyPattern = new Recurrence.YearlyPattern();
                yearlyPattern.setMonth(CalendarHelper.toEwsMonth(pattern.getMonth()));
                yearlyPattern.setDayOfMonth(pattern.getDayOfMonth());
                ewsRecurrence = yearlyPattern;
                break;
            case RELATIVE_YEARLY:
                if (days.isEmpty()) {
                    return null;
                }
                Recurrence.RelativeYearlyPattern relativeYearlyPattern = new Recurrence.RelativeYearlyPattern();
                relativeYearlyPattern.setMonth(CalendarHelper.toEwsMonth(pattern.getMonth()));
                relativeYearlyPattern.setDayOfTheWeek(toEwsRelativeDay(days));
                relativeYearlyPattern.setDayOfTheWeekIndex(CalendarHelper.toEwsDayOfTheWeekIndex(pattern.getIndex()));
                ewsRecurrence = relativeYearlyPattern;
                break;
            default:
                return null;
        }

        RecurrenceRange range = recurrence.getRange();
        // Only the first 10 characters of startDate count. A null or shorter value gives null, and
        // the event start is used instead.
        Date startDate = Objects.nonNull(range) ? toDate(range.getStartDate()) : null;
        // EWS needs a start date; the first occurrence is the event itself.
        ewsRecurrence.setStartDate(CommonUtils.valueOrDefault(startDate, start));
        // A missing range or range type makes a series that never ends.
        if (Objects.isNull(range) || Objects.isNull(range.getType())) {
            ewsRecurrence.neverEnds();
            return ewsRecurrence;
        }
        switch (range.getType()) {
            case NUMBERED:
                ewsRecurrence.setNumberOfOccurrences(range.getNumberOfOccurrences());
                break;
            case END_DATE:
                ewsRecurrence.setEndDate(toDate(range.getEndDate()));
                break;
            // Any other range type also makes a series that never ends.
            default:
                ewsRecurrence.neverEnds();
                break;
        }
        return ewsRecurrence;
    }

    /**
     * A relative pattern takes one day in EWS. Graph lists a grouped day as its concrete days, so
     * the five week days, the weekend or the whole week are folded back into the EWS group.
     */
    private static microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek toEwsRelativeDay(List<DayOfTheWeek> days) {
        // EnumSet.copyOf throws on an empty plain list, hence the explicit empty set. The callers
        // return before reaching here with no days.
        Set<DayOfTheWeek> daySet = days.isEmpty() ? EnumSet.noneOf(DayOfTheWeek.class) : EnumSet.copyOf(days);
        // Seven distinct days are the whole week, which is EWS Day.
        if (daySet.size() == 7) {
            return microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek.Day;
        }
        if (daySet.equals(WEEK_DAYS)) {
            return microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek.Weekday;
        }
        if (daySet.equals(WEEKEND_DAYS)) {
            return microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek.WeekendDay;
        }
        // Any other set keeps only its first listed day, e.g. Monday plus Wednesday becomes
        // Monday.
        return CalendarHelper.toEwsGraphDayOfWeek(days.get(0));
    }

    /**
     * Range dates are kept as Graph's "yyyy-MM-dd" or, for events backed up through EWS, as a
     * timestamp text; only the date part counts. EWS writes dates in UTC, so UTC midnight keeps
     * the day.
     */
    private static Date toDate(String value) {
        if (Objects.isNull(value) || value.length() < 10) {
            return null;
        }
        // "yyyy-MM-dd HH:mm:ss.f" keeps "yyyy-MM-dd", which becomes midnight UTC of that day. A
        // malformed date part throws DateTimeParseException.
        return Date.from(LocalDate.parse(value.substring(0, 10)).atStartOfDay(ZoneOffset.UTC).toInstant());
    }

    /**
     * Finds an event in orgFolderId with the same OriginalExternalId, subject and start. Events
     * without the stamp are never found; at most one result is requested.
     */
    private Item findEwsItemByOriginalExternalIdProperty(ExchangeService service, FolderId orgFolderId, Date start) throws Exception {
        getSessionFactory().log("attempt to find original calendar", calendarRow);

        ExtendedPropertyDefinition externalIdProp = new ExtendedPropertyDefinition(DefaultExtendedPropertySet.PublicStrings, "OriginalExternalId", MapiPropertyType.String);
        SearchFilter filterExternalId = new SearchFilter.IsEqualTo(externalIdProp, calendarRow.getExternalId());
        // Uses the row's current subject, so after a RENAME the search looks for the new name; a
        // different subject or start finds nothing.
        SearchFilter filterSubject = new SearchFilter.IsEqualTo(ItemSchema.Subject, calendarRow.getSubject());
        SearchFilter filterStart = new SearchFilter.IsEqualTo(AppointmentSchema.Start, start);

        SearchFilter.SearchFilterCollection filters = new SearchFilter.SearchFilterCollection(LogicalOperator.And, filterExternalId, filterSubject, filterStart);
        // ItemView(1) asks for one result only. A null result from findItems is replaced by an
        // empty one.
        FindItemsResults<Item> findResults = CommonUtils.valueOrDefault(service.findItems(orgFolderId, filters, new ItemView(1)), FindItemsResults::new);
        return CommonUtils.valueOrEmpty(findResults.getItems()).stream().findFirst().orElse(null);
    }
}
