/*
 * Backs up the attachments of mail items through a three-stage pipeline of bounded queues and
 * worker threads. Callers hand backup() a pending attachment-list request plus the parent's id.
 * Metadata loaders turn each finished response into rows and route each attachment by type and
 * size: either to a single-attachment fetch on oidQueue or to a streamed $value download on
 * isQueue. Both paths end in save(), which stores the bytes and the row. waitComplete() must come
 * last: it shuts the stages down in order and waits for their threads.
 */
package com.company.office365.outlook.handler.backup.worker;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.handler.BulkProcess;
import com.company.core.process.ProcessData;
import com.company.core.process.ProcessHolder;
import com.company.core.process.ProcessResult;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.GraphMailboxThrottle;
import com.company.core.util.ProcessUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.AbstractAttachmentRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.ResponseBody;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.IndexDefinition;
import com.company.product.util.ByteUtils;
import com.company.product.util.CollectionUtils;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.QueueUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.util.reflection.GenericUtils;
import com.company.controller.data.ExtendedInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

/**
 * Each subclass fixes the row type R and supplies the blob prefix and the counters that save() and
 * the loaders update.
 */
public abstract class AttachmentBackup<R extends AbstractAttachmentRow> {

  public static final String ATTACHMENT_OUT_COLUMNS = String.join(
      ",",
      "microsoft.graph.fileAttachment/contentId",
      "lastModifiedDateTime",
      "contentType",
      "isInline",
      "name",
      "size",
      "id"
  );

  /**
   * Stop signal for the metadata loaders only; it is set before the later stages are told to stop.
   */
  private final AtomicBoolean baseFinished = new AtomicBoolean(false);
  /**
   * One stop signal shared by the oidQueue handlers and the content loaders, so both stages are
   * released together.
   */
  private final AtomicBoolean finished = new AtomicBoolean(false);

  /**
   * Holds pending attachment-list requests paired with the parent id; it is bounded at 1000
   * entries.
   */
  private final BlockingQueue<Pair<ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Attachment>>>, String>> baseQueue = new LinkedBlockingQueue<>(1000);

  /**
   * Holds streamed $value downloads registered through ProcessUtil; it is bounded at 200 entries.
   */
  private final BlockingQueue<ProcessData<InputStream, R>> isQueue = new LinkedBlockingQueue<>(200);

  /**
   * Holds single-attachment fetch holders, each paired with the row its bytes belong to; it is
   * bounded at 500 entries.
   */
  private final BlockingQueue<Pair<ProcessHolder<Pair<GateCriteria, SessionFactory>, Attachment>, R>> oidQueue = new LinkedBlockingQueue<>(500);

  private final Class<R> rowClazz;
  private final OutlookSessionFactory<?, ?> sessionFactory;
  private final PointRow pointRow;
  /**
   * Stays null when no target mailbox id is given, and is then passed as null into every request
   * criteria.
   */
  private final GraphMailboxThrottle.Key mailboxKey;

  /**
   * Futures of the metadata loader threads, kept apart from the rest so they can be awaited first.
   */
  private final List<Future<?>> baseHandlers = new ArrayList<>();

  private final List<Future<?>> handlers = new ArrayList<>();

  // Deferred-launch flag. When false (default) handler threads are spawned
  // at construction time. When true, they are spawned on the first call to
  // backup().
  private final boolean lazyStart;

  // Atomic lifecycle guard; transitions are done with compareAndSet.
  private enum LifecycleState { NEW, RUNNING, FINISHING, FINISHED }
  /**
   * States only move forward: NEW to RUNNING in ensureStarted, RUNNING to FINISHING to FINISHED in
   * waitComplete, or NEW straight to FINISHED when nothing was ever started.
   */
  private final AtomicReference<LifecycleState> lifecycleState = new AtomicReference<>(LifecycleState.NEW);

  // Separate flag so isStarted() works regardless of lazy/eager path.
  private final AtomicBoolean actuallyStarted = new AtomicBoolean(false);

  // ------------------------------------------------------------------
  // Per-worker telemetry
  // ------------------------------------------------------------------
  private static final class WorkerStatistics {
    private final AtomicLong startedAtMillis = new AtomicLong(0L);
    private final AtomicLong activeMillis = new AtomicLong(0L);
    private final AtomicInteger baseQueueHighWaterMark = new AtomicInteger(0);
    private final AtomicInteger isQueueHighWaterMark = new AtomicInteger(0);
    private final AtomicInteger oidQueueHighWaterMark = new AtomicInteger(0);
  }
  /**
   * The high-water marks keep the largest queue size seen right after an insert, e.g. a previous
   * mark of 3 and a size of 5 after an offer gives 5.
   */
  private final WorkerStatistics statistics = new WorkerStatistics();

  public AttachmentBackup(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
    this(sessionFactory, pointRow, null);
  }

  public AttachmentBackup(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, String targetMailboxId) {
    this(sessionFactory, pointRow, targetMailboxId, false);
  }

  /**
   * @param lazyStart if true, the worker's handler threads are NOT spawned
   *                  at construction time; they are spawned on the first
   *                  call to {@link #backup}.
   */
  public AttachmentBackup(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, String targetMailboxId, boolean lazyStart) {
    // R is resolved from the concrete subclass's first type argument, so a subclass must bind R to
    // a real class for the conversion in the loader to work.
    this.rowClazz = GenericUtils.getClassByActualTypeArgument(getClass(), 0);
    this.sessionFactory = sessionFactory;
    this.pointRow = pointRow;
    this.mailboxKey = StringUtils.notEmpty(targetMailboxId)
        ? GraphMailboxThrottle.keyFor(sessionFactory, targetMailboxId)
        : null;
    this.lazyStart = lazyStart;
    if (!lazyStart) {
      // In the eager path the threads exist before any call to backup(), so an instance that is
      // never given work still has to be closed with waitComplete().
      ensureStarted();
    }
  }

  protected abstract BlobPrefix getPrefix();

  protected abstract DetailedInfo getStat();

  public void backup(ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Attachment>>> holder, String parentId) {
    // Auto-start on first use when lazyStart=true. backup() after
    // waitComplete() is a hard error (the queue has been drained and
    // the handler threads have exited; a late insert would silently
    // be lost).
    LifecycleState state = lifecycleState.get();
    // Reading the state once here means a waitComplete() that starts after this check is not seen.
    // The compareAndSet inside ensureStarted is what keeps the threads from being spawned twice.
    if (state == LifecycleState.FINISHING || state == LifecycleState.FINISHED) {
      throw CommonException.build(
          "Cannot submit attachment backup for parent \"%s\" - AttachmentBackup has already started finishing.",
          parentId
      );
    }
    ensureStarted();
    QueueUtils.offer(Pair.of(holder, parentId), baseQueue);
    // The mark is taken after the offer, so it includes the entry just added.
    statistics.baseQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, baseQueue.size()));
  }

  private void ensureStarted() {
    // Only the caller that wins the NEW to RUNNING swap spawns threads; concurrent or later
    // callers skip this block.
    if (lifecycleState.compareAndSet(LifecycleState.NEW, LifecycleState.RUNNING)) {
      actuallyStarted.set(true);
      statistics.startedAtMillis.set(System.currentTimeMillis());
      runHandlers();
    }
  }

  private void runHandlers() {
    BulkProcess<?> loaderProcess = createBaseLoaderHandlers();
    BulkProcess<?> oidProcess = createOidHandler();
    ContentLoader<?, ?> contentProcess = createContentHandler();
    // Four of each handler kind makes twelve threads in all: four in baseHandlers and eight in
    // handlers. Each kind's single process object is shared by its four threads.
    final int handlerCount = 4;
    for (int i = 0; i < handlerCount; ++i) {
      baseHandlers.add(SessionUtil.async(loaderProcess, "LoadAttMetaData_" + i));
      handlers.add(SessionUtil.async(contentProcess, ContentLoader.class.getSimpleName() + "IsAtt_" + i));
      handlers.add(SessionUtil.async(oidProcess, "Base64Att_" + i));
    }
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  public BulkProcess<?> createBaseLoaderHandlers() {
    return new BulkProcess<>(sessionFactory, baseQueue, baseFinished, 100) {

      @Override
      protected void process(List<Pair<ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Attachment>>>, String>> pairs) {
        // Entries are handled in the order their requests finish, not the order they were queued.
        // When none has finished, the loop sleeps a second and checks again until the batch is
        // empty.
        while (!pairs.isEmpty()) {
          Pair<ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Attachment>>>, String> pair = pairs.stream()
              .filter(n -> n.getLeft().isFinished())
              .findFirst()
              .orElse(null);
          if (Objects.isNull(pair)) {
            ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
            continue;
          }
          pairs.remove(pair);

          ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Attachment>>> holder = pair.getLeft();
          ResponseBody<List<Attachment>> responseBody = holder.getResult();
          // A finished request with no body, or an empty list, adds nothing to the discovered
          // count.
          if (responseBody == null) continue;
          List<Attachment> attachments = responseBody.getValues();

          if (CollectionUtils.isEmpty(attachments)) continue;
          // A null size is treated as 0, so attachments with no size or a size of zero are dropped
          // before counting. This also guarantees getSize() is non-null in the size check further
          // down.
          attachments.removeIf(n -> CommonUtils.valueOrDefault(n.getSize(), 0L) <= 0L);
          getStat().getDiscoveredCount().addAndGet(attachments.size());

          for (Attachment attachment : attachments) {
            sessionFactory.isAborted();
            R attachmentRow = ApplicationContextProvider.getConversionService().convert(attachment, rowClazz);
            // The row's generated id also becomes its FILE_ID, and the parent id supplied to
            // backup() is stored as its reference.
            attachmentRow.generateId(sessionFactory);
            attachmentRow.setColumnValue(IndexDefinition.FILE_ID, attachmentRow.getId());
            attachmentRow.setColumnValue(IndexDefinition.REFERENCE_INTERNAL_ID, pair.getRight());
            String path = holder.getHolder().getLeft().getPath();
            // The criteria path loses everything up to and including its first slash, and the
            // attachment's external id is appended. For example, "a/b/attachments" with external
            // id "x" gives "b/attachments/x". A path with no slash is kept whole, since indexOf
            // returns -1 and the substring starts at 0.
            String itemPath = String.join("/", path.substring(path.indexOf("/") + 1), attachmentRow.getExternalId());

            sessionFactory.log("attachment", attachmentRow);
            // Reference attachments are fetched as a single object through the beta endpoint;
            // their bytes come from the serialized response, not from a stream.
            if (Objects.equals(attachment.getType(), "#microsoft.graph.referenceAttachment")) {
              QueueUtils.offer(Pair.of(
                  ((OutlookGateFactory) sessionFactory.getGateFactory()).getAttachmentGate().getHolder(Office365Util.createCriteriaBeta(
                      itemPath
                  ).setConnectTimeout((int) Constants.MILLIS_IN_MINUTE)
                      .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
                      .setMailboxKey(mailboxKey)),
                  attachmentRow
              ), oidQueue);
              statistics.oidQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, oidQueue.size()));
            } else if (Objects.equals(attachment.getType(), "#microsoft.graph.itemAttachment")) {
              ProcessUtil.register(
                  Office365Util.createCriteriaV1(String.join("/", itemPath, "$value"))
                      .setConnectTimeout((int) Constants.MILLIS_IN_MINUTE)
                      .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
                      .setMailboxKey(mailboxKey),
                  attachmentRow,
                  isQueue
              );
              statistics.isQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, isQueue.size()));
            } else {
              // Small file attachments are fetched inline, larger ones are streamed via $value
              if (attachment.getSize() < OutlookUtil.MAX_SIZE_SMALL_ATTACHMENT) {
                QueueUtils.offer(Pair.of(
                    ((OutlookGateFactory) sessionFactory.getGateFactory()).getAttachmentGate().getHolder(Office365Util.createCriteriaV1(
                        itemPath
                    ).setConnectTimeout((int) Constants.MILLIS_IN_MINUTE)
                        .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
                        .setMailboxKey(mailboxKey)),
                    attachmentRow
                ), oidQueue);
                statistics.oidQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, oidQueue.size()));
              } else {
                ProcessUtil.register(
                    Office365Util.createCriteriaV1(String.join("/", itemPath, "$value"))
                        .setConnectTimeout((int) Constants.MILLIS_IN_MINUTE)
                        .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
                        .setMailboxKey(mailboxKey),
                    attachmentRow,
                    isQueue
                );
                statistics.isQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, isQueue.size()));
              }
            }
          }
        }
      }

    };
  }

  private BulkProcess<Pair<ProcessHolder<Pair<GateCriteria, SessionFactory>, Attachment>, R>> createOidHandler() {
    // The same stop flag as the content loader, so both downstream stages end together once
    // waitComplete sets it.
    return new BulkProcess<>(sessionFactory, oidQueue, finished, 100) {

      @Override
      protected void process(List<Pair<ProcessHolder<Pair<GateCriteria, SessionFactory>, Attachment>, R>> items) {
        // Same completion-order polling as the metadata loader: a one-second sleep whenever no
        // holder in the batch has finished.
        while (!items.isEmpty()) {
          Pair<ProcessHolder<Pair<GateCriteria, SessionFactory>, Attachment>, R> item = items.stream()
              .filter(n -> n.getLeft().isFinished())
              .findFirst()
              .orElse(null);
          if (Objects.isNull(item)) {
            ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
            continue;
          }
          items.remove(item);

          Attachment attachment;
          try {
            attachment = item.getLeft().getResult();
          } catch (Throwable th) {
            CommonException ex = CommonException.cast(th);
            // A RESOURCE_GONE failure becomes a warning on the request's session factory and the
            // item is skipped. Any other failure is rethrown out of this handler.
            if (Objects.equals(ExceptionCode.RESOURCE_GONE, ex.getCode())) {
              item.getLeft().getHolder().getRight().addWarning(
                  NotificationService.ID.error327,
                  new ExtendedInfo()
                      .setDateTime(DateTime.now())
                      .setSystemErrorCode(NotificationService.ID.error327.name())
                      .setInternalId(item.getRight().getContentId())
                      .setLocation(item.getLeft().getHolder().getLeft().getUri())
                      .setSourceObject(item.getRight().getName())
                      .setErrorDescription(ex.getDescription().isEmpty() ? ex.getMessage() : ex.getDescription())
              );
            } else {
              throw ex;
            }
            continue;
          }

          // A fetch that finishes with no object is logged, recorded as the same warning code, and
          // skipped without saving anything.
          if (Objects.isNull(attachment)) {
            String skipReason = String.format("Skip null attachment of \"%s\" source object", item.getRight().getName());
            sessionFactory.warn(skipReason);
            item.getLeft().getHolder().getRight().addWarning(
                NotificationService.ID.error327,
                new ExtendedInfo()
                    .setDateTime(DateTime.now())
                    .setSystemErrorCode(NotificationService.ID.error327.name())
                    .setErrorDescription(skipReason)
                    .setInternalId(item.getRight().getContentId())
                    .setLocation(item.getLeft().getHolder().getLeft().getUri())
                    .setSourceObject(item.getRight().getName())
            );
            continue;
          }

          // Metadata fields already held by the row are cleared so the serialized bytes carry
          // mainly the content. Reference attachments keep their item field, and the others keep
          // contentBytes.
          attachment.setLastModifiedDateTime(null);
          if (Objects.equals(attachment.getType(), "#microsoft.graph.referenceAttachment")) {
            attachment.setContentBytes(null);
          } else {
            attachment.setItem(null);
          }
          attachment.setName(null);
          attachment.setSize(null);
          attachment.setId(null);

          byte[] bytes = ByteUtils.bytes(attachment);
          // After serialization the content and item are dropped, so the object no longer holds
          // them while the bytes are being saved.
          attachment.setContentBytes(null);
          attachment.setItem(null);

          try (ByteArrayInputStream is = new ByteArrayInputStream(bytes)) {
            save(is, item.getRight());
          } catch (IOException ex) {
            throw CommonException.build(ex);
          }
        }
      }

    };
  }

  private ContentLoader<?, ?> createContentHandler() {
    // Finished stream downloads arrive here with the row as the inherited value; the stream is
    // closed by try-with-resources after saving.
    return new ContentLoader<R, OutlookSessionFactory<?, ?>>(sessionFactory, isQueue, null, finished) {

      @Override
      protected void complete(ProcessData<InputStream, R> processData) {
        ProcessResult<InputStream, R> result = processData.getResult();
        try (InputStream is = result.getResult()) {
          save(is, result.getInherited());
        } catch (IOException ex) {
          throw CommonException.build(ex);
        }
      }

    };
  }

  /**
   * The file DAO stores the stream under the prefix and returns the stored size, which is added to
   * the session's processed size. The row is handed to RowSaverProcess, and the processed and
   * saved counters each go up by one for every call.
   */
  private void save(InputStream is, R attachmentRow) {
    long size = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getFileDao().save(is, pointRow, attachmentRow, getPrefix());
    attachmentRow.setColumnValue(IndexDefinition.FILE_ID, attachmentRow.getId());
    ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(sessionFactory, attachmentRow));
    sessionFactory.getProcessedSize().addAndGet(size);
    getStat().getProcessedCount().incrementAndGet();
    getStat().getSavedCount().incrementAndGet();
  }

  /**
   * Discards pending work in all three queues without changing the lifecycle state or the stop
   * flags, so waitComplete() is still needed to end the threads.
   */
  public void clearQueues() {
    baseQueue.clear();
    isQueue.clear();
    oidQueue.clear();
  }

  public void waitComplete() {
    // Transition RUNNING -> FINISHING atomically so a concurrent backup()
    // call observes the finishing state and throws. If we're still NEW
    // (nothing was ever submitted), fall back to a no-op completion.
    if (!lifecycleState.compareAndSet(LifecycleState.RUNNING, LifecycleState.FINISHING)) {
      // A call from FINISHING or FINISHED fails both swaps and returns at once, so only the first
      // waitComplete() actually waits.
      lifecycleState.compareAndSet(LifecycleState.NEW, LifecycleState.FINISHED);
      return;
    }
    try {
      // The loaders are stopped and awaited first because they still feed oidQueue and isQueue.
      // Setting finished earlier could let the downstream threads stop while new items were still
      // arriving.
      baseFinished.set(true);
      ThreadUtils.waitCompleteFutures(baseHandlers);
      finished.set(true);
      ThreadUtils.waitCompleteFutures(handlers);
    } finally {
      // Only reachable after a RUNNING start, so startedAtMillis is already set. The finally block
      // records the time and the FINISHED state even if waiting fails.
      statistics.activeMillis.set(System.currentTimeMillis() - statistics.startedAtMillis.get());
      lifecycleState.set(LifecycleState.FINISHED);
    }
  }

  /** @return true once the handler threads have been spawned. */
  public boolean isStarted() {
    // Stays true after waitComplete(); it only reports that threads were spawned, not that they
    // are still running.
    return actuallyStarted.get();
  }

  public boolean isLazyStart() {
    return lazyStart;
  }

  // ------------------------------------------------------------------
  // Telemetry accessors (safe to call after waitComplete()).
  // ------------------------------------------------------------------
  public long getActiveMillis() {
    // Stays 0 until a waitComplete() that began from RUNNING has finished.
    return statistics.activeMillis.get();
  }
  public int getBaseQueueHighWaterMark() {
    return statistics.baseQueueHighWaterMark.get();
  }
  public int getIsQueueHighWaterMark() {
    return statistics.isQueueHighWaterMark.get();
  }
  public int getOidQueueHighWaterMark() {
    return statistics.oidQueueHighWaterMark.get();
  }

}
