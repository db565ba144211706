/*
 * Backs up the calendar events of one backup point from Office 365. The handler pages through the
 * stored folders, fetches each calendar folder's events through the calendar gate, and saves each
 * event's blob, row, body rows, attendee rows and attachments. voidHandle runs backupItems inside
 * TransactionalProvider.wrap and always finishes with waitComplete, which closes the calendar
 * stat, waits for the attachment worker, then closes the attachment stat. For incremental points,
 * events already in the temp last savepoint are compared with the incoming ones to skip unchanged
 * events and mark changed ones MODIFY. Pages the gate cannot read go to a callback that probes the
 * page and records warnings.
 */
package com.company.office365.outlook.handler.backup;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.VoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.AbstractWrapper;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.handler.backup.worker.AttachmentBackup;
import com.company.office365.outlook.util.CalendarWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.ConverterUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.controller.data.ExtendedInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class CalendarBackupHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {

  /**
   * Column indexes handed to OutlookUtil.showDifference when stored and incoming calendar rows are
   * compared on an incremental point; the order given is the order passed on.
   */
  public static final int[] CALENDAR_CHECKSUM_INDEXES =
      new int[] {1, 2, 5, 4, 3, 14, 9, 16, 17, 6, 7, 12, 15};
  /**
   * Page size for the folder DAO query in backupItems; the offset advances by this amount per
   * page.
   */
  protected final int folderLimit = 500;
  /**
   * Passed to OutlookUtil.getPreferHeaders to build the Prefer header for each folder's event
   * listing.
   */
  protected final int calendarLimit = 500;
  /**
   * Backup point the rows and blobs are saved under; its type selects the incremental path in
   * backupItems.
   */
  protected PointRow pointRow;
  /**
   * Only used to pick the folder ids for the previous-backup filter; the folder loop itself
   * accepts only folders of type CALENDAR.
   */
  protected FolderType folderType;

  public CalendarBackupHandler(PointRow pointRow, FolderType folderType) {
    this.pointRow = pointRow;
    this.folderType = folderType;
  }

  @Override
  protected void voidHandle() {
    // Both stats are started here and finished in waitComplete, so every started run is paired
    // with a finish even when the backup fails.
    getSessionFactory().getDetailedCalendars().started();
    getSessionFactory().getDetailedCalendarAttachments().started();
    AttachmentBackup<CalendarAttachmentRow> attachmentBackup = createAttachmentBackup();
    try {
      // A null folder means every calendar folder of the point is processed in one transaction.
      TransactionalProvider.wrap(() -> {
        backupItems(attachmentBackup, null);
      }, getSessionFactory());
    } catch (Throwable e) {
      // On any failure the attachment worker's queues are cleared before the error is rethrown as
      // a CommonException; the finally block still runs waitComplete.
      attachmentBackup.clearQueues();
      throw CommonException.build(e);
    } finally {
      waitComplete(attachmentBackup);
    }
  }

  /**
   * The calendar stat is finished first because no more events are produced once backupItems
   * returns, while attachments can still be saved by the worker until waitComplete returns, so
   * their stat is finished only after that wait.
   */
  protected void waitComplete(AttachmentBackup<CalendarAttachmentRow> attachmentBackup) {
    getSessionFactory().getDetailedCalendars().finished();
    attachmentBackup.waitComplete();
    getSessionFactory().getDetailedCalendarAttachments().finished();
  }

  protected AttachmentBackup<CalendarAttachmentRow> createAttachmentBackup() {
    // The anonymous subclass binds attachment blobs to the event attachment prefix and their
    // counts to the calendar attachment stat of the same session.
    return new AttachmentBackup<CalendarAttachmentRow>(getSessionFactory(), pointRow) {

      @Override
      protected BlobPrefix getPrefix() {
        return BlobPrefix.OFFICE365_EVENT_ATTACHMENT;
      }

      @Override
      protected DetailedInfo getStat() {
        return CalendarBackupHandler.this.getSessionFactory().getDetailedCalendarAttachments();
      }
    };
  }

  /**
   * With folderRowForProcess null every eligible calendar folder is backed up; when set, only the
   * folder with that id is processed and, on an incremental point, rows of other folders are
   * deleted from _OutlookCalendars at the end.
   */
  protected void backupItems(
      AttachmentBackup<CalendarAttachmentRow> attachmentBackup,
      FolderRow folderRowForProcess
  ) {
    CalendarRow calendarFilter = new CalendarRow();
    // Column 3 of the filter gets the folder ids OutlookUtil returns for folderType, and
    // preparePreviousBackups uses this filter with the calendar DAO before any folder is read.
    calendarFilter.setColumnValue(3, OutlookUtil.getFolderIds(
        getSessionFactory(),
        pointRow,
        folderType
    ));
    RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, calendarFilter,
        getSessionFactory().getDaoFactory().getCalendarDao(), null
    );
    // Folders are read in pages of folderLimit starting at offset 0.
    DaoCriteria.Builder daoCriteriaBuilder =
        DaoCriteria.newBuilder().setOffset(0).setLimit(folderLimit);
    List<FolderRow> folderRows;
    do {
      folderRows =
          getSessionFactory().getDaoFactory().getFolderDao().getRecursiveFull(pointRow,
              daoCriteriaBuilder
          );
      // The offset moves before the page is processed, so offsets run 0, 500, 1000 and so on; the
      // loop ends only when a page comes back empty, which costs one extra query after the last
      // full page.
      daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue()
          + daoCriteriaBuilder.getLimit().longValue());

      for (FolderRow folderRow : folderRows) {
        // Deleted, non-calendar and read-only folders are skipped, as is every folder other than
        // the requested one when a single folder is given.
        if (Objects.equals(folderRow.getStatus(), Status.DELETE)
            || !Objects.equals(folderRow.getType(), FolderType.CALENDAR)
            || folderRow.isReadOnly()
            || (nonNull(folderRowForProcess)
            && !Objects.equals(folderRow.getId(), folderRowForProcess.getId()))
        ) {
          continue;
        }
        getSessionFactory().info("Process folder \"{}\" => \"{}\"", folderRow.getDisplayName(),
            folderRow.getExternalId()
        );
        // The user comes from the session cache and supplies the external id in every request path
        // below.
        UserRow userRow = getSessionFactory().peekCachedValue(UserRow.class);
        Folder folder = getSessionFactory().getGateFactory().getFolderGate().get(
            Office365Util.createCriteriaV1(
                String.join("/", "users", userRow.getExternalId(), "calendars",
                    folderRow.getExternalId()
                ))
        );
        // A null result from the v1 folder lookup means the folder is gone remotely; it is logged
        // and skipped without touching its stored rows here.
        if (isNull(folder)) {
          getSessionFactory().warn("Folder \"{}\" no longer exists", folderRow.getDisplayName());
          continue;
        }
        // Events are listed from the beta endpoint, while the folder check above and the
        // attachment listing below use v1 criteria.
        GateCriteria criteria = Office365Util.createCriteriaBeta(
                String.join("/", "users", userRow.getExternalId(), "calendars",
                    folderRow.getExternalId(), "events"
                ))
            .setHeader("Prefer", OutlookUtil.getPreferHeaders(calendarLimit));
        // The callback receives items the gate could not read on a page; the path from these
        // criteria is what it uses to re-query the failed page.
        Consumer<SkipItem> callbackCorruptedCalendar =
            getConsumerForCorruptedCalendar(folderRow, Office365Util.getPathValue(criteria));
        // Ids already seen in this folder; a later page repeating an event drops it, e.g. page one
        // with ids a,b and page two with b,c keeps only c from page two.
        Set<String> calendarIds = new HashSet<>();
        IteratorGate<Calendar> iteratorGate =
            getSessionFactory().getGateFactory().getCalendarGate().bind(criteria);
        while (iteratorGate.hasNext()) {
          List<Calendar> calendars = iteratorGate.next(callbackCorruptedCalendar);
          // Filtering by allowBackupCalendar runs before the duplicate check, so rejected events
          // are never recorded in calendarIds.
          calendars =
              calendars.stream().filter(OutlookUtil::allowBackupCalendar).collect(Collectors.toList());
          calendars.removeIf(calendar -> calendarIds.contains(calendar.getId()));
          calendarIds.addAll(
              calendars.stream().map(BaseResponse::getId).collect(Collectors.toSet()));
          if (calendars.isEmpty()) {
            continue;
          }
          List<CalendarWrapper> calendarWrappers = convertCalendars(userRow, folderRow, calendars);
          if (pointRow.getType() == BackupType.INCREMENTAL) {
            // Stored rows are looked up by external id in the temp last savepoint.
            List<CalendarRow> existsCalendars = getSessionFactory().getDaoFactory().getCalendarDao()
                .getTempLastSavepoint(calendarWrappers.stream().map(AbstractWrapper::getItem).map(
                    CalendarRow::getExternalId).collect(Collectors.toList()));
            getSessionFactory().info("Found \"{}\" calendars!", existsCalendars.size());
            // Only live rows of this same folder count as existing, so a deleted row or a row
            // stored under another folder is never treated as a match.
            existsCalendars.removeIf(
                n -> Objects.equals(n.getStatus(), Status.DELETE)
                    || !Objects.equals(n.getFolderId(), folderRow.getId())
            );
            getSessionFactory().info("Filtered result \"{}\" calendars!", existsCalendars.size());
            // On a stream repository an incoming event equal to a stored row on column 18 is
            // reported as not changed together with its stored attachment rows, counted as
            // processed, and removed so no new blob is written.
            if (ApplicationContextProvider.getBean(RepositoryProvider.class)
                .isStream(getSessionFactory())) {
              Iterator<CalendarWrapper> iterator = calendarWrappers.iterator();
              while (iterator.hasNext()) {
                CalendarWrapper wrapper = iterator.next();
                if (RowUtils.contains(
                    existsCalendars,
                    wrapper.getItem(),
                    new int[] {18}
                )) {
                  getSessionFactory().getPipeProvider()
                      .fileNotChanged((Row) wrapper.getItem(), pointRow,
                          BlobPrefix.OFFICE365_EVENT
                      );
                  getSessionFactory().getDetailedCalendars().getProcessedCount().incrementAndGet();
                  CalendarAttachmentRow calendarAttachmentFilter = new CalendarAttachmentRow();
                  // The stored row with the same external id supplies the calendar id whose
                  // attachment rows are fetched.
                  calendarAttachmentFilter.setCalendarId(existsCalendars.stream()
                      .filter(n -> Objects.equals(n.getExternalId(),
                          wrapper.getItem().getExternalId()
                      ))
                      .findFirst()
                      .get()
                      .getId());
                  List<CalendarAttachmentRow> calendarAttachmentRows =
                      getSessionFactory().getDaoFactory().getCalendarAttachmentDao().getRows(
                          calendarAttachmentFilter);
                  for (CalendarAttachmentRow calendarAttachmentRow : calendarAttachmentRows) {
                    getSessionFactory().getPipeProvider()
                        .fileNotChanged(calendarAttachmentRow, pointRow,
                            BlobPrefix.OFFICE365_EVENT_ATTACHMENT
                        );
                    getSessionFactory().getDetailedCalendarAttachments().getProcessedCount()
                        .incrementAndGet();
                  }
                  iterator.remove();
                }
              }
            } else if (ApplicationContextProvider.getBean(RepositoryProvider.class)
                .isSaaS(getSessionFactory())) {
              // On a SaaS repository matching events are simply dropped, without reporting them or
              // their attachments as not changed.
              calendarWrappers.removeIf(n -> RowUtils.contains(
                  existsCalendars,
                  n.getItem(),
                  new int[] {18}
              ));
            } else {
              // Any other repository type fails the backup here.
              throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
            }
            getSessionFactory()
                .info("Different checksum \"{}\" calendars!", calendarWrappers.size());
            OutlookUtil.showDifference(getSessionFactory(),
                getSessionFactory().getDaoFactory().getCalendarDao(),
                existsCalendars,
                calendarWrappers,
                CALENDAR_CHECKSUM_INDEXES,
                1
            );
            // Remaining events that match a stored row on column 1 are marked MODIFY; the others
            // keep the status the wrapper gave them.
            calendarWrappers.forEach(n -> {
              if (RowUtils.contains(existsCalendars, n.getItem(),
                  new int[] {1}
              )) {
                n.getItem().setStatus(Status.MODIFY);
              }
            });
            // Every row left in existsCalendars, whether its event was skipped or replaced, is
            // deleted from the temp last savepoint.
            getSessionFactory().getDaoFactory().getCalendarDao().deleteTempLastSavepoint(
                existsCalendars.stream().map(CalendarRow::getId)
                    .collect(Collectors.toList()));
          }
          for (CalendarWrapper calendarWrapper : calendarWrappers) {
            // The blob is stored first and the size returned by FileDao.save is kept on the
            // wrapper for the size totals below.
            calendarWrapper.setSize(getSessionFactory().getDaoFactory().getFileDao().save(
                calendarWrapper.getBlob(),
                pointRow,
                (Row) calendarWrapper.getItem(),
                BlobPrefix.OFFICE365_EVENT
            ));
            // Dropping the content reference once it is stored keeps the blob from being held
            // while the rest of the page is processed.
            calendarWrapper.setBlob(null);
            getSessionFactory().log("store blob", calendarWrapper.getItem());
          }

          // Received is the filtered page size; save is the count left after incremental removal.
          getSessionFactory().info("Received: \"{}\" save \"{}\" calendars!", calendars.size(),
              calendarWrappers.size()
          );
          getSessionFactory().getDaoFactory().getCalendarDao()
              .save(calendarWrappers.stream().map(AbstractWrapper::getItem).collect(
                  Collectors.toList()));
          getSessionFactory().getDetailedCalendars().getProcessedCount()
              .addAndGet(calendars.size());
          getSessionFactory().getDetailedCalendars().getSavedCount()
              .addAndGet(calendarWrappers.size());
          for (CalendarWrapper calendarWrapper : calendarWrappers) {
            // Each event's attachments are listed through v1 with the attachment column set and up
            // to 999 per request, and handed to the attachment worker with the event row's id.
            attachmentBackup.backup(
                getSessionFactory().getGateFactory().getAttachmentGate().listHolder(
                    Office365Util.createCriteriaV1(
                        String.join("/", "users", userRow.getExternalId(), "events",
                            calendarWrapper.getItem().getExternalId(), "attachments"
                        )).setParam("$select", AttachmentBackup.ATTACHMENT_OUT_COLUMNS)
                        .setParam("$top", 999), null, null
                ), calendarWrapper.getItem().getId());
            // Body and attendee rows are passed one at a time to the RowSaverProcess bean together
            // with the session.
            calendarWrapper.getBodyRows().forEach(
                n -> ApplicationContextProvider.getBean(RowSaverProcess.class)
                    .handle(Pair.of(getSessionFactory(), n)));
            calendarWrapper.getAttendeeRows().forEach(
                n -> ApplicationContextProvider.getBean(RowSaverProcess.class)
                    .handle(Pair.of(getSessionFactory(), n)));
          }
          // Sums the blob sizes saved for this page and adds them to the session's processed size.
          long processedSize =
              calendarWrappers.stream().mapToLong(AbstractWrapper::getSize).sum();
          getSessionFactory().info(
              "Processed calendars size: \"{}\", count: \"{}\", total: \"{}\"",
              ConverterUtils.formatSize(processedSize), calendarWrappers.size(),
              getSessionFactory().getDetailedCalendars().getSavedCount().get()
          );
          getSessionFactory().getProcessedSize().addAndGet(processedSize);
        }
      }
    } while (!folderRows.isEmpty());
    // Only a single-folder incremental run removes the calendar rows of every other folder through
    // raw SQL.
    if (nonNull(folderRowForProcess) && Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
      getSessionFactory().getDaoFactory().getSystemDao().update(
          "DELETE FROM \"_OutlookCalendars\" WHERE \"FolderId\" != :FolderId;",
          new MapSqlParameterSource().addValue("FolderId", folderRowForProcess.getId()));
    }
    // Runs after the folder loop on every call, including single-folder runs.
    OutlookUtil.writeRemainingCalendarsAsDeleted(getSessionFactory(), pointRow);
  }

  /**
   * Builds the callback for unreadable event pages. The warning code defaults to error272 and
   * switches to error327 when the status is 404. If the failing URL lacks $top or $skip, one
   * folder-level warning is added with the skip reason; otherwise the same page is re-read through
   * v1 selecting only id and subject, and a warning is added for each returned event, or a single
   * folder-level warning when that probe returns nothing.
   */
  protected Consumer<SkipItem> getConsumerForCorruptedCalendar(FolderRow folderRow,
      String basePath) {
    return skipItem -> {
      String url = skipItem.getUrl();
      NotificationService.ID errorId =
          NotificationService.ID.error272;
      String path = OutlookUtil.getFullFolderPath(this.getSessionFactory(), folderRow);
      String skipReason = String.format(
          "Skip without retrieving calendar details: \"%s\"",
          StringUtils.getDetails(path, url)
      );
      if (Objects.equals(skipItem.getStatusCode(), HttpStatus.NOT_FOUND)) {
        errorId = NotificationService.ID.error327;
        skipReason = String.format(
            "Skip calendar in folder: \"%s\" because 404 NOT_FOUND", path);
        getSessionFactory().warn(skipReason);
      }
      getSessionFactory().warn("Skip calendar in folder: \"{}\"", path);
      String topValue = Office365Util.getUrlParamValue(url, "$top");
      String skipValue = Office365Util.getUrlParamValue(url, "$skip");
      // For example a URL with $top=10 and $skip=20 leads to a probe of basePath with top 10 and
      // skip 20; without both values no probe is possible.
      if (isNull(topValue) || isNull(skipValue)) {
        getSessionFactory().addWarning(errorId,
            new ExtendedInfo()
                .setLocation(path)
                .setInternalId(url)
                .setDateTime(DateTime.now())
                .setSourceObject("")
                .setSystemErrorCode(errorId.name())
                .setErrorDescription(skipReason)
        );
        getSessionFactory().warn(skipReason);
        return;
      }
      // Integer.parseInt and Integer.valueOf throw if either parameter value is not numeric.
      GateCriteria detectCriteria =
          Office365Util.createCriteriaV1(basePath, Integer.parseInt(topValue))
              .setParam("$skip", Integer.valueOf(skipValue)).setParam("$select", "id,subject");
      IteratorGate<Calendar> bind =
          getSessionFactory().getGateFactory().getCalendarGate().bind(detectCriteria);
      if (bind.hasNext()) {
        List<Calendar> calendars = bind.next();
        for (Calendar calendar : calendars) {
          getSessionFactory().addWarning(errorId,
              new ExtendedInfo()
                  .setLocation(String.join("/", path, calendar.getSubject()))
                  .setInternalId(detectCriteria.getUri())
                  .setDateTime(DateTime.now())
                  .setSourceObject(calendar.getSubject())
                  .setSystemErrorCode(errorId.name())
          );
          String calendarInfo = StringUtils.wrapRoundBrackets(detectCriteria.getUri());
          if (nonNull(calendar)) {
            calendarInfo = StringUtils.getDetails(calendar.getSubject(), calendar.getId());
          }
          getSessionFactory().warn("Skip calendar: \"{}\"",
              String.join("/", path, calendarInfo
              )
          );
        }
      } else {
        getSessionFactory().addWarning(errorId,
            new ExtendedInfo()
                .setLocation(path)
                .setInternalId(url)
                .setDateTime(DateTime.now())
                .setSourceObject("")
                .setSystemErrorCode(errorId.name())
        );
        getSessionFactory().warn(
            "Skip without retrieving calendar: \"{}\"",
            StringUtils.getDetails(path, url)
        );
      }
    };
  }

  //region util methods
  private List<CalendarWrapper> convertCalendars(UserRow userRow, FolderRow folderRow,
      List<Calendar> calendars) {
    // Wraps each event with the point, user and folder into a CalendarWrapper, keeping the order
    // of the incoming list.
    List<CalendarWrapper> wrappers = new ArrayList<>();
    for (Calendar calendar : calendars) {
      getSessionFactory().isAborted();
      CalendarWrapper wrapper = CalendarWrapper.wrap(getSessionFactory(),
          pointRow,
          userRow,
          folderRow,
          calendar
      );
      wrappers.add(wrapper);
    }
    return wrappers;
  }
  //endregion
}
