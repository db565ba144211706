/*
 * Backs up the calendar events of one mailbox for a backup point through a producer/consumer
 * pipeline. The main thread walks the calendar folders, pages through each folder's delta feed and
 * queues changed events for download and deleted ones for removal. Four download workers fetch
 * full event details into a fetched queue, one persist worker saves them, and one removal worker
 * marks deletions. A shared sequence number per folder and event key keeps stale work from
 * overwriting newer work. After all workers drain, leftover rows of folders that needed a full
 * rescan are written as deleted, and job metrics are logged.
 */
package com.company.office365.outlook.handler.backup.msgraph;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
import com.company.core.data.MeasureType;
import com.company.core.data.SessionFactory;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.handler.BulkProcess;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.ProcessHolder;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.AbstractWrapper;
import com.company.core.util.BackupUtil;
import com.company.core.util.GraphMailboxThrottle;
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
import com.company.office365.outlook.handler.backup.CalendarBackupHandler;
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
import com.company.product.row.Row;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.SystemUtils;
import com.company.product.util.ThreadUtils;
import com.company.controller.data.ExtendedInfo;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.springframework.http.HttpStatus;

/**
 * The handler owns per-job queues, counters and state, so each instance serves one backup of one
 * point. The attachment backup field is only assigned inside backupData, so every other method
 * assumes backupData has started.
 */
public class MGCalendarBackupHandler extends AbstractVoidHandler<OutlookSessionFactory<?, ?>> {

  /**
   * Upper bound of the full-scan calendarView window, sent as endDatetime. The same value, parsed
   * into epoch milliseconds, decides when the window has expired and which stored events lie
   * outside it.
   */
  private static final String END_DATETIME = "2069-12-31T23:59:59.999";
  /**
   * The literal 'T' is swapped for a space because the parse pattern uses a space between date and
   * time.
   */
  private static final long FULL_SCAN_WINDOW_END_MILLIS =
      DatetimeUtils.parse(END_DATETIME.replace("T", " "), "yyyy-MM-dd HH:mm:ss.SSS");

  /**
   * Each hand-off queue is bounded to 1000 entries. Discovered non-deleted events go here for
   * detail fetching by the download workers.
   */
  private final BlockingQueue<DownloadData> downloadItemQueue = new LinkedBlockingQueue<>(1000);
  private final BlockingQueue<RemovalData> removalItemQueue = new LinkedBlockingQueue<>(1000);
  private final BlockingQueue<FetchedCalendarData> fetchedItemQueue = new LinkedBlockingQueue<>(1000);
  /**
   * One counter numbers every queued download and removal in the order the delta pages report
   * them. This gives both queues a common ordering for each event key.
   */
  private final AtomicLong downloadSequence = new AtomicLong();
  /**
   * Holds the highest sequence applied so far for each "folderId|externalId" key. shouldApply
   * consults it so that an older queued item never overrides a newer one handled by the other
   * worker.
   */
  private final Map<String, Long> lastAppliedSequenceByKey = new ConcurrentHashMap<>();
  /**
   * Taken by the persist and removal batches so that their bulk lookups and saves never interleave
   * for the same event.
   */
  private final ReentrantLock persistRemoveLock = new ReentrantLock();
  private final CalendarBackupStatistics statistics = new CalendarBackupStatistics();
  private AttachmentBackup<CalendarAttachmentRow> attachmentBackup;
  private final PointRow pointRow;
  /**
   * Collects the ids of folders that ran the full-rescan check. It is filled by processFolder on
   * the main thread and read by the final deletion pass in backupData.
   */
  private final Set<String> folderIdsWithProprietaryCheckDelta = new HashSet<>();

  public MGCalendarBackupHandler(PointRow pointRow) {
    this.pointRow = pointRow;
  }

  /**
   * Marks both detail counters as started before the transactional backup runs. The attachment
   * counter is finished here even on failure. The calendar counter is finished inside backupData
   * once the removal workers have completed.
   */
  @Override
  protected void voidHandle() {
    getSessionFactory().getDetailedCalendars().started();
    getSessionFactory().getDetailedCalendarAttachments().started();
    try {
      // The whole backup, including the worker drain and the final deletion pass, runs inside one
      // transactional wrap of the session factory.
      TransactionalProvider.wrap((Runnable) this::backupData, getSessionFactory());
    } finally {
      getSessionFactory().getDetailedCalendarAttachments().finished();
    }
  }

  /**
   * Starts the workers before any producer runs, then removes events of deleted folders and backs
   * up the remaining folders. Shutdown raises each finished flag only after the previous stage's
   * futures complete. Downloads feed the fetched queue, so persist can only stop once no more
   * fetched items can arrive.
   */
  private void backupData() {
    final long jobStart = DatetimeUtils.nowMillis();
    final long heapUsedBefore = SystemUtils.heapUsedBytes();
    final long gcTimeBefore = SystemUtils.totalGcTimeMillis();
    // Created first because the persist workers call attachmentBackup for saved events, and the
    // catch and finally blocks use it.
    this.attachmentBackup = createAttachmentBackup();

    // One flag per stage tells its bulk workers that no more input will be queued once set.
    var downloadFinished = new AtomicBoolean(false);
    var persistFinished = new AtomicBoolean(false);
    var removalFinished = new AtomicBoolean(false);
    var downloadProcesses = createDownloadProcesses(downloadFinished);
    var persistProcesses = createCalendarPersistFutures(persistFinished);
    var removalProcesses = createRemovalProcesses(removalFinished);
    var isSuccess = false;
    try {
      deletedItemsByDeletedFolders();
      backupItems();

      isSuccess = true;
    } catch (Throwable th) {
      // On failure the buffered items are dropped so the workers stop on what is already taken
      // rather than processing the rest of a failed run. The original error is then rethrown.
      downloadItemQueue.clear();
      fetchedItemQueue.clear();
      removalItemQueue.clear();
      attachmentBackup.clearQueues();
      throw CommonException.build(th);
    } finally {
      try {
        // Order matters here: downloads stop first, then persist, whose input comes from the
        // downloads, then removal.
        downloadFinished.set(true);
        ThreadUtils.waitCompleteFutures(downloadProcesses);
        persistFinished.set(true);
        ThreadUtils.waitCompleteFutures(persistProcesses);
        removalFinished.set(true);
        try {
          ThreadUtils.waitCompleteFutures(removalProcesses);
        } finally {
          // Calendar counting ends even if a removal worker failed. Attachment work queued by the
          // persist worker is awaited after that.
          getSessionFactory().getDetailedCalendars().finished();
          attachmentBackup.waitComplete();
        }
      } catch (Throwable th) {
        // An error while draining workers cancels the success path, so the final deletion pass
        // below is skipped.
        isSuccess = false;
        throw CommonException.build(th);
      } finally {
        if (isSuccess) {
          // Runs only after a fully successful backup and drain. The predicate marks a leftover
          // calendar row deleted, and answers true, only when its folder ran the full-rescan check
          // in processFolder and the event lies inside the full-scan window; every other row
          // answers false.
          OutlookUtil.filterAndWriteRemainingAsDeleted(getSessionFactory(), pointRow,
              getSessionFactory().getDaoFactory().getCalendarDao(), 0, calendarRow -> {
                // Events outside the window were never requested by the full calendarView scan, so
                // their absence from it is not evidence of deletion.
                if (folderIdsWithProprietaryCheckDelta.contains(calendarRow.getFolderId())
                    && !isOutsideFullScanWindow(calendarRow)) {
                  OutlookUtil.processDeletedCalendar(getSessionFactory(), pointRow, calendarRow);
                  return true;
                }
                return false;
              }, "calendars");
        }
      }
    }

    // Reached only when no exception escaped, so metrics are logged for completed jobs only.
    logJobMetricsSummary(jobStart, heapUsedBefore, gcTimeBefore);
  }

  /**
   * Logs the per-job statistics summary and the attachment-fallback metrics line.
   *
   * @param jobStart per-job start timestamp from {@link DatetimeUtils#nowMillis()}
   * @param heapUsedBefore {@link SystemUtils#heapUsedBytes()} captured at job start
   * @param gcTimeBefore {@link SystemUtils#totalGcTimeMillis()} captured at job start
   */
  private void logJobMetricsSummary(final long jobStart, final long heapUsedBefore,
      final long gcTimeBefore) {
    // Clamped to at least 1 ms so the per-second rates in the summary never divide by zero; for
    // example, a job measured at 0 ms reports as 1 ms.
    final long elapsedMillis = Math.max(1L, DatetimeUtils.nowMillis() - jobStart);
    final long savedCalendars = getSessionFactory().getDetailedCalendars().getSavedCount().get();
    final long processedSize = getSessionFactory().getProcessedSize().get();
    getSessionFactory().info(
        statistics.generateStatisticInfo(pointRow.getId(), elapsedMillis, savedCalendars, processedSize,
            SystemUtils.heapUsedBytes() - heapUsedBefore,
            SystemUtils.totalGcTimeMillis() - gcTimeBefore));
    getSessionFactory().info(
        "MG-CALENDAR-ATTACHMENT-FALLBACK-METRICS: pointId=\"{}\" started={} lazyStart={} "
            + "activeMs={} baseQueueHighWaterMark={} isQueueHighWaterMark={} "
            + "oidQueueHighWaterMark={}", pointRow.getId(), attachmentBackup.isStarted(),
        attachmentBackup.isLazyStart(), attachmentBackup.getActiveMillis(),
        attachmentBackup.getBaseQueueHighWaterMark(), attachmentBackup.getIsQueueHighWaterMark(),
        attachmentBackup.getOidQueueHighWaterMark());
  }

  /**
   * Applies only to stream repositories that are not fully synthetic. For every calendar folder
   * whose stored status is DELETE, it loads that folder's previous backup rows and writes all of
   * them as deleted.
   */
  private void deletedItemsByDeletedFolders() {
    if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())
        && getSessionFactory().isNotFullSynthetic()) {
      List<FolderRow> folderRows;
      DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
          .setOffset(0).setLimit(500);
      // Folders are paged 500 at a time. The offset is advanced before the page is processed, and
      // the loop ends on the first empty page, so one extra empty query always closes the scan.
      do {
        folderRows = getSessionFactory().getDaoFactory().getFolderDao()
            .getRecursiveFull(pointRow, daoCriteriaBuilder.build());
        daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue()
            + daoCriteriaBuilder.getLimit().longValue());
        for (var folderRow : folderRows) {
          if (Objects.equals(folderRow.getType(), FolderType.CALENDAR)
              && Objects.equals(folderRow.getStatus(), Status.DELETE)
          ) {
            getSessionFactory().info("Delete all calendars for deleted folder \"{}\" ({})",
                folderRow.getDisplayName(), folderRow.getExternalId());
            var calendarFilter = new CalendarRow();
            calendarFilter.setFolderId(folderRow.getId());
            // The filter restricts the previous-backup preparation to the deleted folder. The
            // following write then treats everything prepared as removed.
            RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow,
                calendarFilter, getSessionFactory().getDaoFactory().getCalendarDao(), null);
            OutlookUtil.writeRemainingCalendarsAsDeleted(getSessionFactory(), pointRow);
          }
        }
      } while (!folderRows.isEmpty());
    }
  }

  /**
   * Prepares previous-backup rows for all calendar folders of the point first, then pages through
   * folders 500 at a time and processes each live, writable calendar folder.
   */
  private void backupItems() {
    var calendarFilter = new CalendarRow();
    // column 3: folder id
    calendarFilter.setColumnValue(3,
        OutlookUtil.getFolderIds(getSessionFactory(), pointRow, FolderType.CALENDAR));
    RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, calendarFilter,
        getSessionFactory().getDaoFactory().getCalendarDao(), null);

    List<FolderRow> folderRows;
    DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
        .setOffset(0).setLimit(500);
    do {
      folderRows = getSessionFactory().getDaoFactory().getFolderDao()
          .getRecursiveFull(pointRow, daoCriteriaBuilder.build());
      daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue()
          + daoCriteriaBuilder.getLimit().longValue());
      for (var folderRow : folderRows) {
        // Folders that are deleted, are not calendars, or are read-only are not enumerated.
        // Deleted calendar folders are handled by deletedItemsByDeletedFolders instead.
        if (Objects.equals(folderRow.getStatus(), Status.DELETE) ||
            !Objects.equals(folderRow.getType(), FolderType.CALENDAR)
                || folderRow.isReadOnly()
        ) {
          continue;
        }

        // A FULL point forces a full scan of every folder. Other point types may continue from a
        // stored delta link.
        boolean fullScan = Objects.equals(pointRow.getType(), BackupType.FULL);
        processFolder(folderRow, fullScan);
      }
    } while (!folderRows.isEmpty());
  }

  /**
   * Pages through one folder's delta feed and routes each allowed event to the download or removal
   * queue. It then stores the new delta link and applies either the full-rescan check or the
   * synthetic carry-forward for unchanged events.
   */
  private void processFolder(final FolderRow folderRow, boolean forceFullScan) {
    getSessionFactory().info(
        "Process folder \"{}\" => \"{}\":\"{}\"", folderRow.getDisplayName(),
        folderRow.getId(), folderRow.getExternalId()
    );

    UserRow userRow = getSessionFactory().peekCachedValue(UserRow.class);
    // Left of the pair is whether a full scan was chosen; right is the request criteria. An
    // incremental point with no stored link also gets a full scan.
    var deltaCriteriaData = getDeltaLink(userRow, folderRow, forceFullScan);
    var deltaCriteria = deltaCriteriaData.getRight();
    boolean fullScan = deltaCriteriaData.getLeft();
    // At most one of the two follow-up modes is enabled: synthetic logic needs a delta
    // continuation, and the rescan check needs an incremental point that fell back to a full scan.
    final boolean syntheticFullLogicEnabled = needToRunSyntheticFullLogic(fullScan);
    final boolean proprietaryCheckDeltaEnabled = needToRunProprietaryCheckDeltaChangesLogic(syntheticFullLogicEnabled, fullScan, folderRow);
    // The callback receives pages that could not be read and reports the skipped events, using the
    // path of the current delta request.
    var callbackCorruptedCalendar = getConsumerForCorruptedCalendar(folderRow,
        Office365Util.getPathValue(deltaCriteria));
    // Collects the event ids seen in this pass, but only when a follow-up mode needs them.
    var processedExternalIds = new ArrayList<String>();
    var iteratorGate = getSessionFactory().getGateFactory().getCalendarGate().bind(deltaCriteria);
    final long listStart = DatetimeUtils.nowMillis();
    int itemsEnumerated = 0;
    final var mailboxKey = keyFor(userRow);
    boolean restartFullScan = false;
    // Each page fetch holds a slot of the per-mailbox throttle. The slot is released in finally,
    // whether the fetch succeeds or throws.
    while (iteratorGate.hasNext()) {
      GraphMailboxThrottle.acquire(getSessionFactory(), mailboxKey);
      List<Calendar> calendars;
      try {
        calendars = iteratorGate.next(callbackCorruptedCalendar);
      } catch (CommonException ex) {
        // A gone delta token during a continuation ends this pass and restarts the folder as a
        // full scan. During a full scan the same error is rethrown. Because the restart always
        // runs as a full scan, it recurses at most once.
        if (Objects.equals(ex.getCode(), ExceptionCode.RESOURCE_GONE) && !fullScan) {
          getSessionFactory().error(
              String.format("Start a full scan for \"%s\" folder. Delta token is gone...",
                  folderRow.getDisplayName()),
              ex
          );
          restartFullScan = true;
          break;
        }

        throw ex;
      } finally {
        GraphMailboxThrottle.release(mailboxKey);
      }
      // Job statistics and the session's discovered counter both count every event in a page,
      // including ones later filtered out.
      statistics.recordDeltaPage(calendars.size());
      getSessionFactory().getDetailedCalendars().getDiscoveredCount().addAndGet(calendars.size());
      for (var calendar : calendars) {
        getSessionFactory().isAborted();
        itemsEnumerated++;

        if (!OutlookUtil.allowBackupCalendar(calendar)) {
          continue;
        }

        // Events without removal information are treated as present.
        var removed = calendar.getRemoved();
        if (Objects.isNull(removed)) {
          removed = Collections.emptyMap();
        }

        if (proprietaryCheckDeltaEnabled || syntheticFullLogicEnabled) {
          processedExternalIds.add(calendar.getId());
        }

        // The sequence is drawn for both branches, so a removal reported after a change of the
        // same event gets the higher number. For example, a change drawing 41 and a later removal
        // drawing 42 means the removal wins even if the persist worker sees the change last.
        long sequence = downloadSequence.incrementAndGet();
        if (Objects.equals("deleted", removed.getOrDefault("reason", ""))) {
          // A full scan never sends a removal marker for its own items, so reaching one here
          // aborts the backup through an unimplemented error.
          if (fullScan) {
            throw CommonException.unimplemented();
          }

          QueueUtils.offer(new RemovalData(folderRow, calendar.getId(), sequence),
              removalItemQueue);
          statistics.recordRemovalQueue(removalItemQueue.size());
        } else {
          QueueUtils.offer(new DownloadData(userRow, folderRow, calendar, sequence),
              downloadItemQueue);
          statistics.recordDownloadQueue(downloadItemQueue.size());
        }
      }
    }
    // Events queued before the token error stay queued. The ids collected in this pass are
    // discarded with the local list, and the recursive call starts its own.
    if (restartFullScan) {
      processFolder(folderRow, true);
      return;
    }
    getSessionFactory().measure(MeasureType.MG_CALENDAR_LIST_DELTA)
        .calcInteractionTime(listStart, itemsEnumerated);

    // Saved only after the whole feed was read, so an interrupted folder keeps its previous link.
    persistDeltaLink(folderRow, iteratorGate.getDeltaLink());

    if (proprietaryCheckDeltaEnabled) {
      // Previous-savepoint rows for the ids seen in this full scan are fetched and removed from
      // the temporary set. What remains for this folder are items the full scan no longer
      // returned, which the final pass in backupData writes as deleted.
      var existedCalendars = getSessionFactory().getDaoFactory().getCalendarDao()
          .getTempLastSavepoint(processedExternalIds);
      var internalIdsExistedItems = existedCalendars.stream().map(Row::getId).toList();
      getSessionFactory().getDaoFactory().getCalendarDao()
          .deleteTempLastSavepoint(internalIdsExistedItems);
      folderIdsWithProprietaryCheckDelta.add(folderRow.getId());
    } else if (syntheticFullLogicEnabled) {
      // In synthetic mode the delta only lists changes, so unchanged events of earlier points must
      // be carried into this point.
      processSyntheticFull(folderRow, processedExternalIds);
    }
  }

  /**
   * True only for a delta continuation, on a stream repository, when the backup type is synthetic.
   */
  private boolean needToRunSyntheticFullLogic(boolean forceFullScan) {
    if (forceFullScan) {
      return false;
    }
    if (!ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
      return false;
    }
    if (BackupUtil.notSyntheticType(getSessionFactory())) {
      return false;
    }
    return true;
  }

  /**
   * True only when synthetic logic is off and an incremental point had to fall back to a full
   * scan, because there the delta gives no removal markers for items deleted since the last run.
   */
  private boolean needToRunProprietaryCheckDeltaChangesLogic(
      boolean syntheticFullLogicEnabled, boolean fullScan, FolderRow folderRow
  ) {
    if (syntheticFullLogicEnabled) {
      return false;
    }
    if (Objects.equals(pointRow.getType(), BackupType.INCREMENTAL) && fullScan) {
      return true;
    }
    return false;
  }

  /**
   * Pages through the folder's non-deleted rows from parent points, 1000 at a time. Every event
   * this run did not see is recorded as unchanged, and so are its attachments.
   */
  private void processSyntheticFull(final FolderRow folderRow, final List<String> processedExternalIds) {
    // A set gives constant-time membership checks for each stored row.
    final Set<String> processedEIDsSet = new HashSet<>(processedExternalIds);
    var calendarFilter = new CalendarRow();
    calendarFilter.setColumnValue(3, folderRow.getId());
    calendarFilter.setColumnValue(20, Condition.create(Status.DELETE)); // exclude deleted items
    // Column 8 is restricted to the point ids returned by getAllParentIds, so only rows backed up
    // by earlier points are scanned.
    calendarFilter.setColumnValue(8,
        getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
    // Only the columns the loop reads are selected.
    var daoBuilder = DaoCriteria.newBuilder()
        .setOutColumns(RowUtils.buildColumns(CalendarRow.class, 0, 8, 1))
        .setOffset(0).setLimit(1000);
    List<CalendarRow> calendarRows;
    do {
      calendarRows = getSessionFactory().getDaoFactory().getCalendarDao()
          .getRecursive(calendarFilter, daoBuilder);
      daoBuilder.setOffset(daoBuilder.getOffset().longValue() + daoBuilder.getLimit().longValue());
      for(var calendarRow : calendarRows) {
        // Rows already owned by the current point were written in this run and need no
        // carry-forward.
        if (Objects.equals(calendarRow.getPointId(), pointRow.getId())) {
          continue;
        }
        // Events listed by this delta were queued for download or removal and are handled by the
        // workers.
        if (processedEIDsSet.contains(calendarRow.getExternalId())) {
          continue;
        }

        // The event and each of its stored attachments are linked into the current point
        // unchanged, and the processed counters grow by one per event and per attachment.
        getSessionFactory().getPipeProvider().fileNotChanged(calendarRow,
            pointRow, BlobPrefix.OFFICE365_EVENT);
        getSessionFactory().getDetailedCalendars().getProcessedCount().incrementAndGet();
        final List<CalendarAttachmentRow> attachmentRows =
            getSessionFactory().getDaoFactory().getCalendarAttachmentDao()
                .getRows(Collections.singletonList(calendarRow.getId()));
        for (final var attachmentRow : attachmentRows) {
          getSessionFactory().getPipeProvider().fileNotChanged(attachmentRow, pointRow,
              BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
          getSessionFactory().getDetailedCalendarAttachments().getProcessedCount().incrementAndGet();
        }
      }
    } while (!calendarRows.isEmpty());
  }

  /**
   * Starts four download workers on the shared download queue. Each takes batches of up to the
   * size passed to BulkProcess and fetches full event details for every item.
   */
  private List<Future<?>> createDownloadProcesses(final AtomicBoolean finished) {
    var futures = new ArrayList<Future<?>>();
    for (int i = 0; i < 4; i++) {
      var future = SessionUtil.async(new BulkProcess<>(getSessionFactory(), downloadItemQueue, finished, 100) {
        @Override
        protected void process(List<DownloadData> items) {
          final long fetchFullStart = DatetimeUtils.nowMillis();
          List<Pair<DownloadData, ProcessHolder<Pair<GateCriteria, SessionFactory>, Calendar>>> holders =
              new ArrayList<>(items.size());
          // The request addresses one event by mailbox, calendar folder and event id. It expands
          // the item-size property and a named Boolean property, and carries a fresh request id
          // and the mailbox throttle key.
          for (final var data : items) {
            final var criteria = Office365Util
                .createCriteriaV1(String.join("/", "users", data.userRow().getExternalId(), "calendars", data.folderRow().getExternalId(), "events", data.calendar().getId()))
                .setParam("$expand", OutlookUtil.getExpandSingleCanonicalProperty(
                    OutlookUtil.pidTag(OutlookUtil.PID_TAG_ITEM_SIZE),
                    OutlookUtil.pidTagName("{00020329-0000-0000-C000-000000000046}", Boolean.class.getSimpleName(), "DoNotForward")
                ))
                .setRequestId(StringUtils.uuid())
                .setMailboxKey(keyFor(data.userRow()));
            holders.add(Pair.of(data,
                getSessionFactory().getGateFactory().getCalendarGate().getHolder(criteria)));
          }

          // Holders for the whole batch are created in the first loop and their results are read
          // in this second loop, in the same order.
          for (var pair : holders) {
            DownloadData data = pair.getLeft();
            var holder = pair.getRight();
            var calendarForSaving = holder.getResult();
            // A null result means no details could be retrieved. The event is reported as skipped
            // with warning error276 and never reaches the persist queue, so no sequence is
            // recorded for it.
            if (Objects.isNull(calendarForSaving)) {
              String path = OutlookUtil.getFullFolderPath(getSessionFactory(), data.folderRow());
              String url = holder.getHolder().getLeft().getUri();
              String skipReason = String.format(
                  "Skip without retrieving calendar details: \"%s\"",
                  StringUtils.getDetails(path, url)
              );
              getSessionFactory().addWarning(NotificationService.ID.error276, new ExtendedInfo()
                  .setLocation(path)
                  .setInternalId(url)
                  .setDateTime(DateTime.now())
                  .setSourceObject("")
                  .setSystemErrorCode(NotificationService.ID.error276.name())
                  .setErrorDescription(skipReason));
              getSessionFactory().warn(skipReason);
            } else {
              final long offerStart = DatetimeUtils.nowMillis();
              QueueUtils.offer(new FetchedCalendarData(data, calendarForSaving), fetchedItemQueue);
              getSessionFactory().measure(MeasureType.OFFER).calcInteractionTime(offerStart);
              statistics.recordFetchedQueue(fetchedItemQueue.size());
            }
          }
          // Timing covers the whole batch, including the waits for results and the time spent
          // offering to the fetched queue.
          getSessionFactory().measure(MeasureType.MG_CALENDAR_FETCH_FULL)
              .calcInteractionTime(fetchFullStart, items.size());
          statistics.recordFetchFull(items.size(), DatetimeUtils.nowMillis() - fetchFullStart);
        }
      }, "MGCalendarDownload_" + i);
      futures.add(future);
    }
    return futures;
  }

  /**
   * Starts one persist worker on the fetched queue. Each batch compares fetched events with stored
   * rows by checksum, records unchanged ones, and saves changed or new ones with their blobs,
   * bodies, attendees and attachment listings.
   */
  private List<Future<?>> createCalendarPersistFutures(final AtomicBoolean finished) {
    final List<Future<?>> futures = new ArrayList<>();
    for (int i = 0; i < 1; i++) {
      final Future<?> future =
          SessionUtil.async(new BulkProcess<>(getSessionFactory(), fetchedItemQueue, finished, 100) {
            @Override
            protected void process(final List<FetchedCalendarData> items) {
              // Held for the whole batch so no removal batch can look up or save the same events
              // in between.
              persistRemoveLock.lock();
              try {
                final List<CalendarWrapper> wrappersToSave = new ArrayList<>(items.size());
                final Map<CalendarWrapper, Boolean> hasAttachmentsByWrapper = new HashMap<>();
                // One lookup per folder replaces a query per event. The resulting map is keyed by
                // bulkKey.
                final Map<String, CalendarRow> existingByKey =
                    bulkLookupExistingCalendars(items.stream()
                        .map(item -> Pair.of(item.data().folderRow(), item.data().calendar().getId()))
                        .toList());
                for (final FetchedCalendarData item : items) {
                  final DownloadData data = item.data();
                  // Skips an item whose key has already been applied with a higher sequence, for
                  // example by a newer removal.
                  if (!shouldApply(bulkKey(data.folderRow().getId(), data.calendar().getId()),
                      data.sequence())) {
                    continue;
                  }
                  final Calendar calendarForSaving = item.calendarForSaving();
                  final Boolean hasAttachments = calendarForSaving.getHasAttachments();
                  // Only counts the attachment flag for the metrics summary;
                  // shouldBackupAttachments makes the actual decision.
                  classifyHasAttachments(hasAttachments);
                  final long convertStart = DatetimeUtils.nowMillis();
                  final CalendarWrapper calendarWrapper = CalendarWrapper.wrap(getSessionFactory(),
                      pointRow, data.userRow(), data.folderRow(), calendarForSaving);
                  getSessionFactory().measure(MeasureType.MG_CALENDAR_CONVERT)
                      .calcInteractionTime(convertStart);
                  statistics.recordConversion(DatetimeUtils.nowMillis() - convertStart);
                  hasAttachmentsByWrapper.put(calendarWrapper, hasAttachments);
                  // A match is an existing live row for the same folder and event id. No match
                  // means a new event, which is saved without a MODIFY status.
                  CalendarRow existCalendarRow = existingByKey.get(
                      bulkKey(data.folderRow().getId(), data.calendar().getId()));
                  if (Objects.nonNull(existCalendarRow)) {
                    // Equal checksums mean the event is unchanged. It is counted as processed but
                    // not saved, and in stream repositories it and its stored attachments are
                    // linked into this point instead.
                    if (Objects.equals(existCalendarRow.getChecksum(),
                        calendarWrapper.getItem().getChecksum())) {
                      getSessionFactory().getDetailedCalendars().getProcessedCount().incrementAndGet();
                      if (ApplicationContextProvider.getBean(RepositoryProvider.class)
                          .isStream(getSessionFactory())) {
                        getSessionFactory().getPipeProvider().fileNotChanged(calendarWrapper.getItem(),
                            pointRow, BlobPrefix.OFFICE365_EVENT);
                        final List<CalendarAttachmentRow> unchangedAttachmentRows =
                            getSessionFactory().getDaoFactory().getCalendarAttachmentDao()
                                .getRows(Collections.singletonList(existCalendarRow.getId()));
                        for (final var attachmentRow : unchangedAttachmentRows) {
                          getSessionFactory().getPipeProvider().fileNotChanged(attachmentRow,
                              pointRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
                          getSessionFactory().getDetailedCalendarAttachments().getProcessedCount()
                              .incrementAndGet();
                        }
                      }
                      continue;
                    }
                    // Differences are logged on the checksum columns before the row is marked
                    // modified.
                    OutlookUtil.showDifference(getSessionFactory(),
                        getSessionFactory().getDaoFactory().getCalendarDao(),
                        Collections.singletonList(existCalendarRow),
                        Collections.singletonList(calendarWrapper),
                        CalendarBackupHandler.CALENDAR_CHECKSUM_INDEXES, 1);
                    calendarWrapper.getItem().setStatus(Status.MODIFY);
                  }
                  // The base path is the event's address under the mailbox. It is later extended
                  // with "attachments" for the attachment listing.
                  calendarWrapper.setBasePath(String.join("/", "users", data.userRow().getExternalId(),
                      "events", calendarWrapper.getItem().getExternalId()));
                  wrappersToSave.add(calendarWrapper);
                }
                // Returns when every item was stale or unchanged, so nothing below runs for an
                // empty batch.
                if (wrappersToSave.isEmpty()) {
                  return;
                }
                final long persistStart = DatetimeUtils.nowMillis();
                for (final CalendarWrapper calendarWrapper : wrappersToSave) {
                  // Each blob is stored first and its stored size kept on the wrapper. The blob
                  // reference is then cleared, so the batch stops holding the content while the
                  // rows are saved.
                  calendarWrapper.setSize(getSessionFactory().getDaoFactory().getFileDao().save(
                      calendarWrapper.getBlob(), pointRow, calendarWrapper.getItem(),
                      BlobPrefix.OFFICE365_EVENT));
                  calendarWrapper.setBlob(null);
                  getSessionFactory().log("store blob", calendarWrapper.getItem());
                }
                // All event rows of the batch are saved in one call after their blobs.
                getSessionFactory().getDaoFactory().getCalendarDao().save(wrappersToSave.stream()
                    .map(AbstractWrapper::getItem).toList());
                getSessionFactory().measure(MeasureType.MG_CALENDAR_PERSIST)
                    .calcInteractionTime(persistStart, wrappersToSave.size());
                statistics.recordPersist(wrappersToSave.size(),
                    DatetimeUtils.nowMillis() - persistStart);
                getSessionFactory().getDetailedCalendars().getProcessedCount()
                    .addAndGet(wrappersToSave.size());
                getSessionFactory().getDetailedCalendars().getSavedCount()
                    .addAndGet(wrappersToSave.size());
                // The mailbox key for attachment requests comes from the cached user row. When no
                // user row is cached, the key stays null.
                final UserRow currentUserRow = getSessionFactory().peekCachedValue(UserRow.class);
                for (final CalendarWrapper calendarWrapper : wrappersToSave) {
                  // Attachments are listed when the flag is true or unknown; only an explicit
                  // false skips them. For example, null counts in the metrics as
                  // hasAttachmentsNull and still triggers a listing.
                  if (shouldBackupAttachments(hasAttachmentsByWrapper.get(calendarWrapper))) {
                    statistics.incrementAttachmentFallbackInvocation();
                    // Lists up to 999 attachments per request under the event path and hands the
                    // holder to the attachment backup together with the saved event's id.
                    attachmentBackup.backup(
                        getSessionFactory().getGateFactory().getAttachmentGate().listHolder(
                            Office365Util
                                .createCriteriaV1(String.join("/", calendarWrapper.getBasePath(),
                                    "attachments"))
                                .setParam("$select", AttachmentBackup.ATTACHMENT_OUT_COLUMNS)
                                .setParam("$top", 999)
                                .setMailboxKey(
                                    currentUserRow != null ? keyFor(currentUserRow) : null),
                            null, null), calendarWrapper.getItem().getId());
                  }

                  // Body and attendee child rows are handed one by one to the shared row saver
                  // bean.
                  calendarWrapper.getBodyRows().forEach(n -> ApplicationContextProvider.getBean(
                      RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n)));
                  calendarWrapper.getAttendeeRows().forEach(n -> ApplicationContextProvider.getBean(
                      RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n)));
                }

                // The sum of stored blob sizes is added to the session's processed size, which
                // feeds the repository throughput in the summary.
                final long processedSize =
                    wrappersToSave.stream().mapToLong(AbstractWrapper::getSize).sum();
                getSessionFactory().info(
                    "Processed calendar events size: \"{}\", count: \"{}\", total: \"{}\"",
                    ConverterUtils.formatSize(processedSize), wrappersToSave.size(),
                    getSessionFactory().getDetailedCalendars().getSavedCount().get());
                getSessionFactory().getProcessedSize().addAndGet(processedSize);
              } finally {
                persistRemoveLock.unlock();
              }
            }
          }, "MGCalendarPersist_" + i);
      futures.add(future);
    }
    return futures;
  }

  /**
   * Counts each fetched event under exactly one of true, false or unknown.
   */
  private void classifyHasAttachments(final Boolean hasAttachments) {
    if (Objects.isNull(hasAttachments)) {
      statistics.incrementHasAttachmentsNull();
    } else if (hasAttachments) {
      statistics.incrementHasAttachmentsTrue();
    } else {
      statistics.incrementHasAttachmentsFalse();
    }
  }

  private static boolean shouldBackupAttachments(final Boolean hasAttachments) {
    return !Boolean.FALSE.equals(hasAttachments);
  }

  /**
   * Starts one removal worker. For each deletion it looks up the live stored row and, when found,
   * marks it deleted and saves it; an event with no live row is ignored.
   */
  private List<Future<?>> createRemovalProcesses(final AtomicBoolean finished) {
    final List<Future<?>> futures = new ArrayList<>();
    for (int i = 0; i < 1; i++) {
      final Future<?> future =
          SessionUtil.async(new BulkProcess<>(getSessionFactory(), removalItemQueue, finished, 100) {
            @Override
            protected void process(final List<RemovalData> items) {
              // Shares the lock with the persist worker, so a removal cannot run between a persist
              // batch's lookup and its save.
              persistRemoveLock.lock();
              try {
                final Map<String, CalendarRow> existingByKey =
                    bulkLookupExistingCalendars(items.stream()
                        .map(item -> Pair.of(item.folderRow(), item.externalId()))
                        .toList());
                for (final RemovalData item : items) {
                  final String sequenceKey =
                      bulkKey(item.folderRow().getId(), item.externalId());
                  // A removal older than an already applied change of the same event is dropped.
                  if (!shouldApply(sequenceKey, item.sequence())) {
                    continue;
                  }
                  final CalendarRow existing = existingByKey.get(sequenceKey);
                  if (Objects.nonNull(existing)) {
                    OutlookUtil.processDeletedCalendar(getSessionFactory(), pointRow, existing);
                    getSessionFactory().getDaoFactory().getCalendarDao().save(existing);
                  }
                }
              } finally {
                persistRemoveLock.unlock();
              }
            }
          }, "MGCalendarRemoval_" + i);
      futures.add(future);
    }
    return futures;
  }

  /**
   * Accepts an item when no sequence was applied for its key yet or when its sequence is not lower
   * than the stored one. The stored value is raised to the accepted sequence. For example, with 42
   * stored, sequence 41 is rejected and 43 is accepted. compute runs atomically per key on the
   * concurrent map, so concurrent callers cannot both pass on a stale value.
   */
  private boolean shouldApply(final String key, final long sequence) {
    final AtomicBoolean proceed = new AtomicBoolean(true);
    lastAppliedSequenceByKey.compute(key, (k, previous) -> {
      if (Objects.nonNull(previous) && previous > sequence) {
        proceed.set(false);
        return previous;
      }
      return sequence;
    });
    return proceed.get();
  }

  /**
   * Binds attachment backup to the cached mailbox id when a user row is cached, otherwise null.
   * Attachments are stored under the event-attachment blob prefix and counted in the
   * calendar-attachment detail.
   */
  private AttachmentBackup<CalendarAttachmentRow> createAttachmentBackup() {
    final UserRow userRow = getSessionFactory().peekCachedValue(UserRow.class);
    final var targetMailboxId = userRow != null ? userRow.getExternalId() : null;
    return new AttachmentBackup<CalendarAttachmentRow>(getSessionFactory(), pointRow, targetMailboxId, true) {
      @Override
      protected BlobPrefix getPrefix() {
        return BlobPrefix.OFFICE365_EVENT_ATTACHMENT;
      }

      @Override
      protected DetailedInfo getStat() {
        return getSessionFactory().getDetailedCalendarAttachments();
      }
    };
  }

  /**
   * Builds the throttle key from the session and the mailbox external id. The user row must not be
   * null here.
   */
  private GraphMailboxThrottle.Key keyFor(final UserRow userRow) {
    return GraphMailboxThrottle.keyFor(getSessionFactory(), userRow.getExternalId());
  }

  /**
   * Continues from the stored delta link for incremental points unless a full scan is forced.
   * Otherwise it builds a full calendarView delta request covering 1970-01-01 through END_DATETIME
   * that selects only id and body.
   */
  private Pair<Boolean, GateCriteria> getDeltaLink(final UserRow userRow, final FolderRow folderRow, boolean forceFullScan) {
    if (!forceFullScan && BackupType.INCREMENTAL.equals(pointRow.getType())) {
      var deltaLink = OutlookUtil.getDeltaLink(getSessionFactory(), pointRow,
          folderRow.getId());
      // An empty stored link falls through to a full scan.
      if (StringUtils.notEmpty(deltaLink)) {
        return Pair.of(false, GateCriteria.create(deltaLink)
            .setMailboxKey(keyFor(userRow)));
      }
    }

    // Once the current time passes the window end, a full scan could no longer cover current
    // events, so the backup fails with the change-tracking error code.
    if (FULL_SCAN_WINDOW_END_MILLIS < DatetimeUtils.nowMillis()) {
      throw CommonException.newBuilder()
          .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_CBT_FAILED.getCode())
          .setMessage("The end datetime achieved: \"%s\"", END_DATETIME)
          .build();
    }

    final var criteria = Office365Util
        .createCriteriaV1(
            String.join("/", "users", userRow.getExternalId(), "calendars",
                folderRow.getExternalId(), "calendarView", "delta")
        )
        .setParam("$select", "id,body")
        .setParam("startDatetime", "1970-01-01")
        .setParam("endDatetime", END_DATETIME)
        .setMailboxKey(keyFor(userRow));
    // Returns true to tell processFolder that this pass is a full scan.
    return Pair.of(true, criteria);
  }

  /**
   * Stores the link as a point attribute in the form "folderId|deltaLink". An empty link writes
   * nothing.
   */
  private void persistDeltaLink(FolderRow folderRow, String deltaLink) {
    if (StringUtils.isEmpty(deltaLink)) {
      return; // nothing to save
    }

    var attributeRow = RepositoryUtil.createStringPointAttribute(getSessionFactory(), pointRow, AttributeCode.DELTA_LINK,
        String.join("|", folderRow.getId(), deltaLink)
    );
    getSessionFactory().getDaoFactory().getPointAttributeDao().save(attributeRow);
  }

  /**
   * An event lies outside the scan window when it ended before the epoch (negative millis) or
   * starts after the window end. For example, an end of 1969-12-31 gives negative millis and
   * counts as outside. Missing dates never count as outside.
   */
  private static boolean isOutsideFullScanWindow(CalendarRow calendarRow) {
    var end = calendarRow.getEnd();
    if (Objects.nonNull(end) && end.getTime() < 0) {
      return true;
    }
    var start = calendarRow.getStart();
    return Objects.nonNull(start) && start.getTime() > FULL_SCAN_WINDOW_END_MILLIS;
  }

  /**
   * Groups the requested event ids by folder and queries each folder once for live rows whose
   * column 1 matches those ids. Every returned row is keyed by bulkKey; ids with no live row
   * simply have no entry.
   */
  private Map<String, CalendarRow> bulkLookupExistingCalendars(
      final List<Pair<FolderRow, String>> folderAndExternalIds) {
    final Map<String, List<String>> externalIdsByFolder = new HashMap<>();
    for (final Pair<FolderRow, String> item : folderAndExternalIds) {
      externalIdsByFolder.computeIfAbsent(item.getLeft().getId(), k -> new ArrayList<>())
          .add(item.getRight());
    }

    final Map<String, CalendarRow> result = new HashMap<>();
    for (final Map.Entry<String, List<String>> entry : externalIdsByFolder.entrySet()) {
      final var calendarFilter = new CalendarRow();
      calendarFilter.setColumnValue(3, entry.getKey());
      calendarFilter.setColumnValue(1, entry.getValue());
      calendarFilter.setColumnValue(20,
          Condition.create(Status.DELETE)); // exclude deleted items
      // Each folder query reads a single page of at most 100 rows.
      final List<CalendarRow> rows = getSessionFactory().getDaoFactory().getCalendarDao()
          .getRecursive(calendarFilter,
              DaoCriteria.newBuilder().setOffset(0).setLimit(100));
      for (final CalendarRow row : rows) {
        result.put(bulkKey(row.getFolderId(), row.getExternalId()), row);
      }
    }
    return result;
  }

  /**
   * Joins folder id and event id with "|". This key links lookups, sequence tracking and the map
   * of existing rows.
   */
  private static String bulkKey(final String folderId, final String externalId) {
    return String.join("|", folderId, externalId);
  }

  /**
   * Handles a page the delta iterator could not read. A 404 is reported as error327, other
   * failures as error272.
   */
  private Consumer<SkipItem> getConsumerForCorruptedCalendar(final FolderRow folderRow,
      final String basePath) {
    return skipItem -> {
      String url = skipItem.getUrl();
      NotificationService.ID errorId = NotificationService.ID.error272;
      var path = OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow);
      String skipReason = String.format(
          "Skip without retrieving calendar details: \"%s\"", StringUtils.getDetails(path, url));
      if (Objects.equals(skipItem.getStatusCode(), HttpStatus.NOT_FOUND)) {
        errorId = NotificationService.ID.error327;
        skipReason = String.format(
            "Skip calendar in folder: \"%s\" because 404 NOT_FOUND", path);
      }

      getSessionFactory().warn(skipReason);
      // When the failed URL carries both $top and $skip, the same page is requested again with
      // only id and subject so each skipped event can be named.
      var topValue = Office365Util.getUrlParamValue(url, "$top");
      var skipValue = Office365Util.getUrlParamValue(url, "$skip");
      // Without paging values the page cannot be re-requested, so a single warning for the whole
      // folder path is recorded.
      if (Objects.isNull(topValue) || Objects.isNull(skipValue)) {
        getSessionFactory().addWarning(errorId, new ExtendedInfo()
            .setLocation(path)
            .setInternalId(url)
            .setDateTime(DateTime.now())
            .setSourceObject("")
            .setSystemErrorCode(errorId.name())
            .setErrorDescription(skipReason));
        return;
      }
      var detectCriteria = Office365Util
          .createCriteriaV1(basePath, Integer.parseInt(topValue))
          .setParam("$skip", Integer.valueOf(skipValue))
          .setParam("$select", "id,subject");
      var bind = getSessionFactory().getGateFactory().getCalendarGate().bind(detectCriteria);
      // Only the first page of the re-request is examined. If it is empty, one warning for the
      // original URL is recorded instead.
      if (bind.hasNext()) {
        var calendars = bind.next();
        for (var calendar : calendars) {
          getSessionFactory().addWarning(errorId, new ExtendedInfo()
              .setLocation(String.join("/", path, calendar.getSubject()))
              .setInternalId(detectCriteria.getUri())
              .setDateTime(DateTime.now())
              .setSourceObject(calendar.getSubject())
              .setSystemErrorCode(errorId.name()));
          String calendarInfo = StringUtils.getDetails(calendar.getSubject(), calendar.getId());
          getSessionFactory().warn("Skip calendar: \"{}\"", String.join("/", path, calendarInfo));
        }
      } else {
        getSessionFactory().addWarning(errorId, new ExtendedInfo()
            .setLocation(path)
            .setInternalId(url)
            .setDateTime(DateTime.now())
            .setSourceObject("")
            .setSystemErrorCode(errorId.name()));
        getSessionFactory().warn("Skip without retrieving calendar: \"{}\"",
            StringUtils.getDetails(path, url));
      }
    };
  }

  /**
   * Work item for a download worker: the mailbox and folder rows, the event as listed in the
   * delta, and its discovery sequence.
   */
  private record DownloadData(UserRow userRow, FolderRow folderRow, Calendar calendar, long sequence) {
  }

  /**
   * Work item for the removal worker: the folder row, the deleted event's id and its discovery
   * sequence.
   */
  private record RemovalData(FolderRow folderRow, String externalId, long sequence) {
  }

  /**
   * Pairs the original download item, which keeps its sequence, with the fully fetched event to
   * persist.
   */
  private record FetchedCalendarData(DownloadData data, Calendar calendarForSaving) {
  }

  /**
   * Thread-safe job counters shared by the main thread and all workers, reported once by
   * generateStatisticInfo.
   */
  private static final class CalendarBackupStatistics {
    private final AtomicLong deltaPageCount = new AtomicLong(0);
    private final AtomicLong discoveredCalendarCount = new AtomicLong(0);
    /**
     * High-water marks keep the largest queue size seen right after an offer.
     */
    private final AtomicInteger downloadQueueHighWaterMark = new AtomicInteger(0);
    private final AtomicInteger removalQueueHighWaterMark = new AtomicInteger(0);
    private final AtomicInteger fetchedQueueHighWaterMark = new AtomicInteger(0);
    private final AtomicLong hasAttachmentsTrueCount = new AtomicLong(0);
    private final AtomicLong hasAttachmentsFalseCount = new AtomicLong(0);
    private final AtomicLong hasAttachmentsNullCount = new AtomicLong(0);
    private final AtomicLong attachmentFallbackInvocationCount = new AtomicLong(0);
    private final AtomicLong fetchFullCount = new AtomicLong(0);
    private final AtomicLong fetchFullMillis = new AtomicLong(0);
    private final AtomicLong conversionCount = new AtomicLong(0);
    private final AtomicLong conversionMillis = new AtomicLong(0);
    private final AtomicLong persistCount = new AtomicLong(0);
    private final AtomicLong persistMillis = new AtomicLong(0);

    void recordDeltaPage(final int itemsInPage) {
      deltaPageCount.incrementAndGet();
      discoveredCalendarCount.addAndGet(itemsInPage);
    }

    /**
     * Keeps the maximum atomically, so concurrent producers cannot lower a recorded peak.
     */
    void recordDownloadQueue(final int size) {
      downloadQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
    }

    void recordRemovalQueue(final int size) {
      removalQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
    }

    void recordFetchedQueue(final int size) {
      fetchedQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
    }

    void incrementHasAttachmentsTrue() {
      hasAttachmentsTrueCount.incrementAndGet();
    }

    void incrementHasAttachmentsFalse() {
      hasAttachmentsFalseCount.incrementAndGet();
    }

    void incrementHasAttachmentsNull() {
      hasAttachmentsNullCount.incrementAndGet();
    }

    void incrementAttachmentFallbackInvocation() {
      attachmentFallbackInvocationCount.incrementAndGet();
    }

    /**
     * Adds the batch size and its wall time. For example, two batches of 100 items taking 300 ms
     * and 500 ms give fetchFullCount=200 and fetchFullMs=800.
     */
    void recordFetchFull(final int itemCount, final long latencyMillis) {
      fetchFullCount.addAndGet(itemCount);
      fetchFullMillis.addAndGet(latencyMillis);
    }

    void recordConversion(final long latencyMillis) {
      conversionCount.incrementAndGet();
      conversionMillis.addAndGet(latencyMillis);
    }

    void recordPersist(final int itemCount, final long latencyMillis) {
      persistCount.addAndGet(itemCount);
      persistMillis.addAndGet(latencyMillis);
    }

    /**
     * Builds the one-line metrics summary. The rates divide by elapsed seconds: 5000 saved events
     * in 20000 ms give 250.00 per second, and 104857600 bytes give 100 MiB over 20 s, or 5.00 MiB
     * per second.
     */
    String generateStatisticInfo(final Object pointId, final long elapsedMillis,
        final long savedCalendars, final long processedSize, final long heapUsedDelta,
        final long gcTimeDeltaMillis) {
      // Floating-point division keeps fractional seconds, so 1500 ms becomes 1.5 rather than 1.
      final double elapsedSeconds = elapsedMillis / 1000.0;

      return String.format(
          "MG-CALENDAR-BACKUP-METRICS: pointId=\"%s\" elapsedMs=%d calendarsSaved=%d "
              + "calendarsPerSec=%.2f repository=%s repositoryMiBPerSec=%.2f deltaPages=%d "
              + "discoveredCalendars=%d fetchFullCount=%d fetchFullMs=%d "
              + "conversionCount=%d conversionMs=%d persistCount=%d persistMs=%d "
              + "attachmentFallbackInvocations=%d hasAttachmentsTrueCount=%d "
              + "hasAttachmentsFalseCount=%d hasAttachmentsNullCount=%d "
              + "downloadQueueHighWaterMark=%d removalQueueHighWaterMark=%d "
              + "fetchedQueueHighWaterMark=%d heapUsedDelta=%s gcTimeDeltaMs=%d",
          pointId, elapsedMillis, savedCalendars, savedCalendars / elapsedSeconds,
          ConverterUtils.formatSize(processedSize),
          processedSize / (1024.0 * 1024.0) / elapsedSeconds,
          deltaPageCount.get(), discoveredCalendarCount.get(),
          fetchFullCount.get(), fetchFullMillis.get(),
          conversionCount.get(), conversionMillis.get(),
          persistCount.get(), persistMillis.get(),
          attachmentFallbackInvocationCount.get(),
          hasAttachmentsTrueCount.get(), hasAttachmentsFalseCount.get(),
          hasAttachmentsNullCount.get(),
          downloadQueueHighWaterMark.get(), removalQueueHighWaterMark.get(),
          fetchedQueueHighWaterMark.get(),
          ConverterUtils.formatSize(heapUsedDelta), gcTimeDeltaMillis);
    }
  }
}
