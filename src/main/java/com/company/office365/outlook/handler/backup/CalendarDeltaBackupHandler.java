/*
 * Backs up the calendar folders of one Office 365 user through the Graph delta query on
 * calendarView. It pages through the point's folder rows and, for each live calendar folder,
 * either resumes from a stored delta link or starts a full scan. Changed events are fetched in
 * detail, checked against stored checksums and handed to an asynchronous bulk saver. The saver
 * writes blobs and rows and queues each event's attachments. After each folder, the new delta link
 * is stored. A full scan also marks events that were not returned as deleted, and stream
 * repositories report untouched parent rows as unchanged.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.data.Version;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.BulkProcess;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.ProcessHolder;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.AbstractWrapper;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.handler.backup.worker.AttachmentBackup;
import com.company.office365.outlook.util.CalendarWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.controller.data.ExtendedInfo;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

/**
 * Handler for calendar folders that the delta API processes. The worker thread in voidHandle
 * produces CalendarWrapper items, and the calendarSaver consumer drains them from
 * calendarsSaverQueue on its own thread.
 */
@SuppressWarnings({"resource"})
public class CalendarDeltaBackupHandler extends CalendarBackupHandler {
    // Upper bound of the calendarView window used for full scans. getDeltaLink refuses to start a
    // new scan once the current time has passed it.
    private static final String END_DATETIME = "2069-12-31T23:59:59.999999999";
    // Points whose recorded build version compares lower than this are processed with a full scan
    // instead of a stored delta link.
    private static final String MINIMAL_BUILD_VERSION = "10.7.0.68616";

    // Hand-off between processItems and the calendarSaver thread, holding at most 100 wrappers at
    // a time. voidHandle clears it on failure so no further events are saved.
    private final BlockingQueue<CalendarWrapper> calendarsSaverQueue = new LinkedBlockingQueue<>(100);
    // Created at the start of each voidHandle call. processItems offers it wrappers whose base
    // path is already set, because the saver builds attachment URLs from that path.
    private BulkProcess<CalendarWrapper> calendarSaver;

    public CalendarDeltaBackupHandler(PointRow pointRow) {
        super(pointRow, FolderType.CALENDAR);
    }

    @Override
    protected void voidHandle() {
        // Both detailed counters are started before any worker runs, so that processItems and the
        // saver can increment their processed and saved counts from the start.
        getSessionFactory().info("Using the delta API to process calendar events!");
        getSessionFactory().getDetailedCalendars().started();
        getSessionFactory().getDetailedCalendarAttachments().started();

        // Shared with the saver and only set to true in the finally block. It tells the bulk
        // process that no more wrappers will arrive, so it can drain the queue and stop.
        AtomicBoolean calendarSaverFinished = new AtomicBoolean(false);
        AttachmentBackup<CalendarAttachmentRow> attachmentBackup = createAttachmentBackup();
        calendarSaver = createCalendarSaver(attachmentBackup, calendarSaverFinished);

        // The saver runs on its own thread while backupItems produces on this one. Events are
        // fetched and compared here while earlier batches are still being written.
        Future<?> calendarBackupFuture = SessionUtil.async(calendarSaver, "SaveCalendarMetaData");
        try {
            backupItems(attachmentBackup);
        } catch (Throwable th) {
            // On any failure both queues are emptied before rethrowing, so the saver and
            // attachment workers have nothing left to process and can finish quickly.
            calendarsSaverQueue.clear();
            attachmentBackup.clearQueues();

            throw CommonException.build(th);
        } finally {
            // The flag is set even on failure, otherwise the saver would keep waiting for items
            // and waitCompleteFuture would never return.
            calendarSaverFinished.set(true);

            try {
                getSessionFactory().info("Waiting finished calendar saver...");
                // The saver must finish before the attachment backup is awaited, because the saver
                // is what feeds attachment jobs to it. The nested finally still waits for
                // attachments if the saver ended with an error.
                ThreadUtils.waitCompleteFuture(calendarBackupFuture);
            } finally {
                waitComplete(attachmentBackup);
            }
        }
    }

    // Walks all folder rows of the point in pages of 500 and runs processItems for each live,
    // writable calendar folder that still exists on the server. Every folder uses the same
    // full-scan decision, which is derived from the point's build version.
    private void backupItems(AttachmentBackup<CalendarAttachmentRow> attachmentBackup) {
        Version version = Version.parse(pointRow.getVersion());
        DaoCriteria.Builder daoCriteriaBuilder =
                DaoCriteria.newBuilder()
                        .setOffset(0)
                        .setLimit(500);

        List<FolderRow> folderRows;
        do {
            folderRows = getSessionFactory().getDaoFactory().getFolderDao()
                    .getRecursiveFull(pointRow, daoCriteriaBuilder);

            // The offset is advanced before the page is processed. The loop ends when a page comes
            // back empty, so with 1,200 folders it reads offsets 0, 500 and 1000, then stops after
            // the empty page at 1500.
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue()
                    + daoCriteriaBuilder.getLimit().longValue());
            for (FolderRow folderRow : folderRows) {
                // Deleted rows, folders of other types and read-only folders are skipped without
                // any server call.
                if (Objects.equals(folderRow.getStatus(), Status.DELETE)
                        || !Objects.equals(folderRow.getType(), FolderType.CALENDAR)
                        || folderRow.isReadOnly()) {
                    continue;
                }

                getSessionFactory().info(
                        "Process folder \"{}\" => \"{}\":\"{}\"",
                        folderRow.getDisplayName(),
                        folderRow.getId(),
                        folderRow.getExternalId());

                // The user row is taken from the session cache, so it must have been cached before
                // this handler runs. The folder is looked up again on the server to confirm it
                // still exists.
                UserRow userRow = getSessionFactory()
                        .peekCachedValue(UserRow.class);
                Folder folder = getSessionFactory().getGateFactory().getFolderGate()
                        .get(
                                Office365Util.createCriteriaV1(
                                        String.join(
                                                "/",
                                                "users",
                                                userRow.getExternalId(),
                                                "calendars",
                                                folderRow.getExternalId())));
                if (Objects.isNull(folder)) {
                    getSessionFactory().warn("Folder \"{}\" no longer exists", folderRow.getDisplayName());
                    continue;
                }

                // points made by builds older than the minimal version need a full scan
                processItems(
                        attachmentBackup,
                        folderRow,
                        userRow,
                        version.compare(MINIMAL_BUILD_VERSION) < 0);
            }
        } while (!folderRows.isEmpty());
    }

    // Runs the delta query for one folder, saves new or changed events through the saver and
    // records the folder's next delta link. It falls back to the proprietary method when delta is
    // not supported and restarts as a full scan when the delta token is gone.
    private void processItems(
            AttachmentBackup<CalendarAttachmentRow> attachmentBackup,
            FolderRow folderRow,
            UserRow userRow,
            boolean fullScan) {
        // The Prefer headers built for a page size of 500 go with every request of this iterator,
        // so the stored delta link or the new calendarView query returns pages of that size.
        GateCriteria deltaCriteria = getDeltaLink(
                userRow,
                folderRow,
                fullScan)
                .setHeader(
                        "Prefer",
                        OutlookUtil.getPreferHeaders(500));
        Consumer<SkipItem> callbackCorruptedCalendar = getConsumerForCorruptedCalendar(
                folderRow,
                Office365Util.getPathValue(deltaCriteria));

        // processedExternalIds collects every event seen in this pass so the deletion sweep can
        // spare it. modifiedCalendarIds holds the stored row ids replaced by a MODIFY row, so the
        // stream pass does not also report them as unchanged.
        Set<String> processedExternalIds = new HashSet<>();
        Set<String> modifiedCalendarIds = new HashSet<>();
        IteratorGate<Calendar> iteratorGate =
                getSessionFactory().getGateFactory()
                        .getCalendarGate()
                        .bind(deltaCriteria);
        while (iteratorGate.hasNext()) {
            List<Calendar> calendars;
            try {
                calendars = iteratorGate.next(callbackCorruptedCalendar);
            } catch (CommonException ex) {
                if (Objects.equals(ex.getCode(), ExceptionCode.NOT_SUPPORTED)) {
                    // delta queries are not supported for this folder: fall back to the proprietary method
                    try {
                        // The cached flag is only set while the proprietary backup of this folder
                        // runs and is removed in the finally block. Nothing of the delta pass,
                        // including the delta link, is saved for this folder, because the method
                        // returns right after.
                        getSessionFactory().putCachedValue(SessionUtil.getCbtStuckKey(), true);
                        getSessionFactory()
                                .warn(
                                        "Switching to \"Proprietary Method\" for folder \"{}\"",
                                        folderRow.getDisplayName());

                        TransactionalProvider.wrap(() -> backupItems(attachmentBackup, folderRow), getSessionFactory());
                    } finally {
                        getSessionFactory().pullCachedValue(SessionUtil.getCbtStuckKey());
                    }

                    return;
                } else if (Objects.equals(ex.getCode(), ExceptionCode.RESOURCE_GONE)) {
                    getSessionFactory().error(
                            String.format(
                                    "Start a full scan for \"%s\" folder. Delta token is gone...",
                                    folderRow.getDisplayName()),
                            ex);

                    // The restart uses fullScan = true, so getDeltaLink ignores the stale stored
                    // link and the same folder is read again from scratch. That pass then also
                    // runs the deletion sweep and stores a fresh link, and this call returns
                    // without doing either itself.
                    processItems(
                            attachmentBackup,
                            folderRow,
                            userRow,
                            true);

                    return;
                }

                throw ex;
            }

            // One detail request is created for each event in the delta page that needs saving,
            // and the loop below consumes them in whatever order they finish. Deleted events are
            // written directly inside getHolders and produce no holder.
            List<ProcessHolder<Pair<GateCriteria, SessionFactory>, Calendar>> holders = getHolders(
                    folderRow,
                    userRow,
                    calendars);
            while (!holders.isEmpty()) {
                getSessionFactory().isAborted();

                // Polls for any finished holder and sleeps one second when none is ready. With
                // three pending holders where only the second has finished, the second is taken
                // first and the other two are checked again on the next turn.
                ProcessHolder<Pair<GateCriteria, SessionFactory>, Calendar> holder = holders.stream()
                        .filter(ProcessHolder::isFinished)
                        .findFirst()
                        .orElse(null);
                if (Objects.isNull(holder)) {
                    ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
                    continue;
                }

                holders.remove(holder);

                Calendar calendarForSaving = holder.getResult();
                // A null result means the event details could not be retrieved. The event is
                // reported with error276 and its id is still added to processedExternalIds, so a
                // full-scan sweep does not mark it deleted.
                if (calendarForSaving == null) {
                    String path = OutlookUtil.getFullFolderPath(
                            getSessionFactory(),
                            folderRow);
                    String url = holder.getHolder().getLeft().getUri();
                    String skipReason = String.format(
                            "Skip without retrieving calendar details: \"%s\"",
                            StringUtils.getDetails(
                                    path,
                                    url));

                    getSessionFactory()
                            .addWarning(
                                    NotificationService.ID.error276,
                                    new ExtendedInfo()
                                            .setLocation(path)
                                            .setInternalId(url)
                                            .setDateTime(DateTime.now())
                                            .setSourceObject("")
                                            .setSystemErrorCode(NotificationService.ID.error276.name())
                                            .setErrorDescription(skipReason));
                    getSessionFactory().warn(skipReason);

                    for (Calendar calendar : calendars) {
                        // The event id is recovered from the request URI, which getHolders builds
                        // as .../events/{id}, by matching each event in the current page against
                        // that URI.
                        if (url.contains("/events/" + calendar.getId())) {
                            processedExternalIds.add(calendar.getId());
                        }
                    }

                    continue;
                }

                CalendarWrapper calendarWrapper = CalendarWrapper.wrap(
                        getSessionFactory(),
                        pointRow,
                        getSessionFactory().peekCachedValue(UserRow.class),
                        folderRow,
                        calendarForSaving);

                // The id is recorded before the checksum test, so events that are unchanged are
                // also protected from the deletion sweep.
                processedExternalIds.add(calendarWrapper.getItem()
                        .getExternalId());

                CalendarRow existCalendarRow = getExistCalendarRow(
                        getSessionFactory(),
                        folderRow.getId(),
                        calendarWrapper.getItem()
                                .getExternalId());
                if (Objects.nonNull(existCalendarRow)) {
                    // An equal checksum means the stored row is still current. The event is only
                    // counted as processed and is not queued, and in stream repositories the later
                    // pass reports its stored row as unchanged.
                    if (Objects.equals(
                            existCalendarRow.getChecksum(),
                            calendarWrapper.getItem().getChecksum())) {
                        getSessionFactory()
                                .getDetailedCalendars()
                                .getProcessedCount()
                                .incrementAndGet();

                        continue;
                    }

                    OutlookUtil.showDifference(
                            getSessionFactory(),
                            getSessionFactory().getDaoFactory().getCalendarDao(),
                            Collections.singletonList(existCalendarRow),
                            Collections.singletonList(calendarWrapper),
                            CALENDAR_CHECKSUM_INDEXES,
                            1);

                    // A changed event is saved as a MODIFY row. Its previous row id is recorded so
                    // the stream pass skips that row instead of reporting it unchanged.
                    calendarWrapper.getItem().setStatus(Status.MODIFY);
                    modifiedCalendarIds.add(existCalendarRow.getId());
                }

                // The base path points at the user's events endpoint and not the folder path. The
                // saver appends /attachments to it to list the event's attachments.
                calendarWrapper.setBasePath(
                        String.join(
                                "/",
                                "users",
                                userRow.getExternalId(),
                                "events",
                                calendarWrapper.getItem().getExternalId()));

                calendarSaver.offer(calendarWrapper);
            }
        }

        // The sweep runs on full scans and also when the folder has no stored delta link, because
        // in both cases the iterator returned the whole folder.
        if (fullScan || StringUtils.isEmpty(OutlookUtil.getDeltaLink(getSessionFactory(), pointRow, folderRow.getId()))) {
            DaoCriteria.Builder daoCriteriaBuilder =
                    DaoCriteria.newBuilder()
                            .setOffset(0)
                            .setLimit(100);

            // Column 3 is matched to the folder id, column 20 to a condition built on DELETE and
            // column 8 to the point's parent ids. The same filter is reused by the stream pass
            // below.
            CalendarRow calendarFilter = new CalendarRow();
            calendarFilter.setColumnValue(3, folderRow.getId());
            calendarFilter.setColumnValue(20, Condition.create(Status.DELETE));
            calendarFilter.setColumnValue(
                    8,
                    getSessionFactory().getDaoFactory().getPointDao()
                            .getAllParentIds(pointRow.getId()));

            // calendars not returned by the full scan are marked as deleted
            List<CalendarRow> calendarRows;
            do {
                calendarRows = getSessionFactory().getDaoFactory().getCalendarDao()
                        .getRecursive(calendarFilter, daoCriteriaBuilder);

                // Each stored row not seen in this pass is copied as a DELETE row for this point
                // with a new id. saveTotal returns how many were written.
                int saved = getSessionFactory().getDaoFactory().getCalendarDao()
                        .saveTotal(
                                calendarRows.stream()
                                        .filter(n -> !processedExternalIds.contains(n.getExternalId()))
                                        .peek(
                                                n -> {
                                                    n.setPointId(pointRow.getId());
                                                    n.setStatus(Status.DELETE);
                                                    n.generateId(getSessionFactory());
                                                })
                                        .collect(Collectors.toList()));
                // The offset moves by the limit minus the rows just saved, as if those rows
                // stopped matching the filter. With a limit of 100 and 30 rows saved, the next
                // page starts 70 rows further on.
                daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue()
                        + daoCriteriaBuilder.getLimit().longValue() - saved);
            } while (!calendarRows.isEmpty());
        }

        // The link is read after the iterator is exhausted and stored as "folderId|link".
        // getDeltaLink uses it on the next backup of this folder unless a full scan is forced.
        String deltaLink = iteratorGate.getDeltaLink();
        getSessionFactory().getDaoFactory()
                .getPointAttributeDao()
                .save(
                        RepositoryUtil.createStringPointAttribute(
                                getSessionFactory(),
                                pointRow,
                                AttributeCode.DELTA_LINK,
                                String.join("|", folderRow.getId(), deltaLink)));
        // For stream repositories, calendars and attachments carried over from parent points are
        // reported as unchanged. Rows whose point is this point were already written in this run
        // and are skipped, as are the stored rows of events modified in this run.
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            CalendarRow calendarFilter = new CalendarRow();
            calendarFilter.setColumnValue(3, folderRow.getId());
            calendarFilter.setColumnValue(20, Condition.create(Status.DELETE));
            calendarFilter.setColumnValue(
                    8,
                    getSessionFactory().getDaoFactory().getPointDao()
                            .getAllParentIds(pointRow.getId()));

            // Only three columns are read per row, which is enough for the point-id and
            // modified-id checks and for the fileNotChanged calls. Pages of 1,000 are read until
            // an empty page is returned.
            DaoCriteria.Builder daoBuilder =
                    DaoCriteria.newBuilder()
                            .setOutColumns(
                                    RowUtils.buildColumns(
                                            CalendarRow.class,
                                            0,
                                            8,
                                            1))
                            .setOffset(0)
                            .setLimit(1_000);

            List<CalendarRow> calendarRows;
            do {
                calendarRows = getSessionFactory().getDaoFactory().getCalendarDao()
                        .getRecursive(calendarFilter, daoBuilder);
                daoBuilder.setOffset(daoBuilder.getOffset().longValue() + daoBuilder.getLimit().longValue());

                for (CalendarRow calendarRow : calendarRows) {
                    // Rows already belonging to this point were written during this run, and rows
                    // in modifiedCalendarIds were replaced by a MODIFY row. Neither may also be
                    // reported as unchanged.
                    if (Objects.equals(calendarRow.getPointId(), pointRow.getId())
                            || modifiedCalendarIds.contains(calendarRow.getId())) {
                        continue;
                    }

                    getSessionFactory().getPipeProvider()
                            .fileNotChanged(
                                    calendarRow,
                                    pointRow,
                                    BlobPrefix.OFFICE365_EVENT);
                    getSessionFactory()
                            .getDetailedCalendars()
                            .getProcessedCount()
                            .incrementAndGet();

                    // The attachments of each carried-over event are reported unchanged one by
                    // one. Each one increments the attachment processed count.
                    List<CalendarAttachmentRow> calendarAttachmentRows = getSessionFactory().getDaoFactory()
                            .getCalendarAttachmentDao()
                            .getRows(Collections.singletonList(calendarRow.getId()));
                    for (CalendarAttachmentRow calendarAttachmentRow : calendarAttachmentRows) {
                        getSessionFactory().getPipeProvider()
                                .fileNotChanged(
                                        calendarAttachmentRow,
                                        pointRow,
                                        BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
                        getSessionFactory()
                                .getDetailedCalendarAttachments()
                                .getProcessedCount()
                                .incrementAndGet();
                    }
                }
            } while (!calendarRows.isEmpty());
        }
    }

    // Turns one delta page into detail requests. Events that fail allowBackupCalendar are dropped.
    // Events removed with reason "deleted" in an incremental point get a DELETE row written at
    // once and no request.
    private List<ProcessHolder<Pair<GateCriteria, SessionFactory>, Calendar>> getHolders(
            FolderRow folderRow,
            UserRow userRow,
            List<Calendar> calendars) {
        List<ProcessHolder<Pair<GateCriteria, SessionFactory>, Calendar>> holders = new ArrayList<>(calendars.size());
        for (Calendar calendar : calendars) {
            getSessionFactory().isAborted();

            if (!OutlookUtil.allowBackupCalendar(calendar)) {
                continue;
            }

            // Events without removal information get an empty map, so the reason lookup below
            // defaults to "" and the event is fetched normally.
            Map<String, Object> removed = calendar.getRemoved();
            if (Objects.isNull(removed)) {
                removed = Collections.emptyMap();
            }

            if (pointRow.getType() == BackupType.INCREMENTAL
                    && Objects.equals("deleted", removed.getOrDefault("reason", ""))) {
                // A deleted event is only recorded if a stored row exists for this folder. The
                // stored row is reused with a new id and this point's id, so its earlier version
                // stays intact.
                CalendarRow calendarRow = getExistCalendarRow(
                        getSessionFactory(),
                        folderRow.getId(),
                        calendar.getId());
                if (Objects.nonNull(calendarRow)) {
                    calendarRow.generateId(getSessionFactory());
                    calendarRow.setPointId(pointRow.getId());
                    calendarRow.setStatus(Status.DELETE);

                    getSessionFactory().getDaoFactory()
                            .getCalendarDao()
                            .save(calendarRow);
                }

                continue;
            }

            // The per-event request asks for two extended properties, the item size and a named
            // Boolean property. A fresh request id is set for each event.
            GateCriteria criteria = Office365Util.createCriteriaV1(
                    String.join(
                            "/",
                            "users",
                            userRow.getExternalId(),
                            "calendars",
                            folderRow.getExternalId(),
                            "events",
                            calendar.getId()))
                    .setParam("$expand",
                            OutlookUtil.getExpandSingleCanonicalProperty(
                                    OutlookUtil.pidTag(OutlookUtil.PID_TAG_ITEM_SIZE),
                                    OutlookUtil.pidTagName(
                                            "{00020329-0000-0000-C000-000000000046}",
                                            Boolean.class.getSimpleName(),
                                            "DoNotForward")))
                    .setRequestId(StringUtils.uuid());
            holders.add(getSessionFactory().getGateFactory().getCalendarGate().getHolder(criteria));
        }

        return holders;
    }

    // Finds the stored row for an event by external id and folder id. A single-column query first
    // returns only the row id, and the full row is loaded by that id only when one exists. An
    // empty result returns null.
    private CalendarRow getExistCalendarRow(
            OutlookSessionFactory<?, ?> sessionFactory,
            String folderId,
            String externalId) {
        CalendarRow calendarFilter = new CalendarRow();
        calendarFilter.setExternalId(externalId);
        calendarFilter.setFolderId(folderId);

        String calendarId = sessionFactory.getDaoFactory()
                .getSystemDao()
                .singleQuery(
                        RowUtils.createSelect(
                                calendarFilter,
                                DaoCriteria.newBuilder()
                                        .setMaxColumns(RowUtils.buildColumns(CalendarRow.class, 0))
                                        .setOrderColumns(RowUtils.buildColumns(CalendarRow.class))
                                        .build()),
                        RowUtils.mapSqlParameters(calendarFilter),
                        String.class);
        if (StringUtils.isEmpty(calendarId)) {
            return null;
        }

        return getSessionFactory().getDaoFactory().getCalendarDao()
                .get(calendarId);
    }

    // Builds the consumer that drains calendarsSaverQueue in batches. Blobs are stored first,
    // because the size returned by the file DAO is put on each wrapper. The rows are then saved in
    // one call, and after that attachment jobs and body and attendee rows are dispatched.
    private BulkProcess<CalendarWrapper> createCalendarSaver(
            AttachmentBackup<CalendarAttachmentRow> attachmentBackup,
            AtomicBoolean finished) {
        return new BulkProcess<CalendarWrapper>(
                getSessionFactory(),
                calendarsSaverQueue,
                finished,
                100) {
            @Override
            protected void process(List<CalendarWrapper> calendarWrappers) {
                for (CalendarWrapper calendarWrapper : calendarWrappers) {
                    calendarWrapper.setSize(
                            CalendarDeltaBackupHandler.this.getSessionFactory().getDaoFactory().getFileDao()
                                    .save(
                                            calendarWrapper.getBlob(),
                                            CalendarDeltaBackupHandler.this.pointRow,
                                            calendarWrapper.getItem(),
                                            BlobPrefix.OFFICE365_EVENT));
                    // The blob is dropped right after it is stored, so the wrapper no longer
                    // references the event content while the rest of the batch runs.
                    calendarWrapper.setBlob(null);

                    CalendarDeltaBackupHandler.this.getSessionFactory().log(
                            "store blob",
                            calendarWrapper.getItem());
                }

                CalendarDeltaBackupHandler.this.getSessionFactory().getDaoFactory()
                        .getCalendarDao()
                        .save(
                                calendarWrappers.stream()
                                        .map(AbstractWrapper::getItem)
                                        .collect(Collectors.toList()));
                // Processed and saved counts both grow by the batch size, because every wrapper
                // that reaches the saver is stored. Unchanged events were already counted in
                // processItems.
                CalendarDeltaBackupHandler.this.getSessionFactory()
                        .getDetailedCalendars()
                        .getProcessedCount()
                        .addAndGet(calendarWrappers.size());
                CalendarDeltaBackupHandler.this.getSessionFactory()
                        .getDetailedCalendars()
                        .getSavedCount()
                        .addAndGet(calendarWrappers.size());

                for (CalendarWrapper calendarWrapper : calendarWrappers) {
                    // Attachments are listed under the base path that processItems set, with up to
                    // 999 per request. The calendar row id is passed along with the listing.
                    attachmentBackup.backup(
                            CalendarDeltaBackupHandler.this.getSessionFactory().getGateFactory().getAttachmentGate()
                                    .listHolder(
                                            Office365Util.createCriteriaV1(
                                                    String.join(
                                                            "/",
                                                            calendarWrapper.getBasePath(),
                                                            "attachments"))
                                                    .setParam("$select", AttachmentBackup.ATTACHMENT_OUT_COLUMNS)
                                                    .setParam("$top", 999),
                                            null, null),
                            calendarWrapper.getItem()
                                    .getId());

                    calendarWrapper.getBodyRows()
                            .forEach(
                                    n -> ApplicationContextProvider.getBean(RowSaverProcess.class)
                                            .handle(Pair.of(CalendarDeltaBackupHandler.this.getSessionFactory(), n)));
                    calendarWrapper.getAttendeeRows()
                            .forEach(
                                    n -> ApplicationContextProvider.getBean(RowSaverProcess.class)
                                            .handle(Pair.of(CalendarDeltaBackupHandler.this.getSessionFactory(), n)));
                }

                // The batch size is the sum of the sizes set from the blob saves above. It is
                // logged and added to the session's processed size.
                long processedSize = calendarWrappers.stream()
                        .mapToLong(AbstractWrapper::getSize)
                        .sum();

                CalendarDeltaBackupHandler.this.getSessionFactory().info(
                        "Processed calendar events size: \"{}\", count: \"{}\", total: \"{}\"",
                        ConverterUtils.formatSize(processedSize),
                        calendarWrappers.size(),
                        CalendarDeltaBackupHandler.this.getSessionFactory().getDetailedCalendars()
                                .getSavedCount()
                                .get());
                CalendarDeltaBackupHandler.this.getSessionFactory().getProcessedSize()
                        .addAndGet(processedSize);
            }
        };
    }

    // Returns the stored delta link for the folder unless a full scan is requested or none is
    // stored. Otherwise it builds a calendarView delta query over the whole fixed window,
    // selecting only id and body.
    private GateCriteria getDeltaLink(
            UserRow userRow,
            FolderRow folderRow,
            boolean fullScan) {
        String deltaLink = OutlookUtil.getDeltaLink(getSessionFactory(), pointRow, folderRow.getId());
        if (!fullScan && StringUtils.notEmpty(deltaLink)) {
            return GateCriteria.create(deltaLink);
        }

        // The "T" is replaced so the constant matches the parse pattern, which keeps only
        // milliseconds. If the current time is already past the window's end, the scan fails with
        // the CBT error code instead of querying a window that is already over.
        Long time = DatetimeUtils.parse(END_DATETIME.replace("T", " "), "yyyy-MM-dd HH:mm:ss.SSS");
        if (time < DatetimeUtils.nowMillis()) {
            throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_CBT_FAILED.getCode())
                    .setMessage("The end datetime achieved: \"%s\"", END_DATETIME)
                    .build();
        }

        return Office365Util.createCriteriaV1(
                String.join(
                        "/",
                        "users",
                        userRow.getExternalId(),
                        "calendars",
                        folderRow.getExternalId(),
                        "calendarView",
                        "delta"))
                .setParam("$select", "id,body")
                .setParam("startDatetime", "1970-01-01")
                .setParam(
                        "endDatetime",
                        END_DATETIME);
    }
}
