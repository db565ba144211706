/*
 * Rewrites the stored blobs of an object's finished recovery points whose version is below
 * 10.1.0.45708, but only when the session reports V3 for that object. voidHandle picks the points
 * and runs convert for each on an async task, trimming its list of pending futures to two before
 * moving to the next point. convert pages through the point's messages, loads the attachments of
 * each page, rereads every row's file stream and saves it again under a blob prefix, then deletes
 * the old file entries for that page. When no messages remain, convert logs the totals, stamps the
 * point's version and drops the point's blob table. readAndSave and removeFileIds hand their
 * timings back in State objects, which convert sums per kind.
 */
package com.company.office365.outlook.handler;

import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.data.Version;
import com.company.core.handler.VoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.data.Ordering;
import com.company.product.data.State;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.ThreadUtils;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class ConvertRepoV2ToV3<S extends OutlookSessionFactory<?, ?>>
        extends VoidHandler<S> {
    /**
     * State keys shared by readAndSave, removeFileIds and convert; the writer and reader must use
     * the same key, or convert falls back to the default of 0.
     */
    private static final String ELAPSED_READ = "elapsed_read";
    private static final String REMOVED_COUNT = "removed_count";
    private static final String ELAPSED_WRITE = "elapsed_write";

    private final ObjectRow objectRow;

    public ConvertRepoV2ToV3(ObjectRow objectRow) {
        this.objectRow = objectRow;
    }

    @Override
    protected void voidHandle() {
        // When the object is not V3, the method returns without touching any point.
        if (SessionUtil.isV3(getSessionFactory(), objectRow)) {
            PointRow pointFilter = new PointRow();
            pointFilter.setObjectId(objectRow.getId());

            List<Future<?>> futures = new ArrayList<>();
            for (PointRow pointRow : getSessionFactory().getDaoFactory().getPointDao().getRows(pointFilter)) {
                // Only finished points are converted; any other status, including null, is
                // skipped.
                if (!Objects.equals(pointRow.getStatus(), PointRow.STATUS_FINISHED)) {
                    continue;
                }
                // Points whose version compares at or above the threshold are skipped, so a point
                // already stamped by updatePointInfo is not converted again on a later run.
                Version version = Version.parse(pointRow.getVersion());
                if (version.compare("10.1.0.45708") >= 0) {
                    continue;
                }

                // Each point gets its own task named "Convert:" plus the point id, and the loop
                // goes on to the next point without waiting for it.
                futures.add(SessionUtil.async(() -> {
                            getSessionFactory().info("Run convert repo v2 to v3 for RP \"{}\"", pointRow.getId());
                            convert(pointRow);
                        }, "Convert:" + pointRow.getId())
                );

                // Keep at most two conversions running at the same time
                while (futures.size() > 2) {
                    ThreadUtils.sleep(10, TimeUnit.SECONDS);
                    // Finished or cancelled futures are dropped every 10 seconds until no more
                    // than two remain. With three in the list and one finished, the list drops to
                    // two and the next point can start.
                    futures.removeIf(f -> f.isDone() || f.isCancelled());
                }
            }
            // The handler returns only after every conversion it still tracks has completed.
            ThreadUtils.waitCompleteFutures(futures);
        }
    }

    /**
     * Processes one point in pages of 500 messages: attachments first, then the messages
     * themselves, each followed by removal of the old file entries. The loop exits only through
     * the empty-page branch, which finishes the point.
     */
    private void convert(PointRow pointRow) {
        MessageRow messageFilter = new MessageRow();
        messageFilter.setPointId(pointRow.getId());
        DaoCriteria.Builder messageCriteria = createMessageDaoCriteria();
        DaoCriteria.Builder attachmentCriteria = createAttachmentDaoCriteria();

        long msgCount = 0;
        long msgTime = 0;
        long readMsgTime = 0;
        long saveMsgTime = 0;
        long removeMsgCount = 0;
        long removeMsgTime = 0;

        long attCount = 0;
        long attTime = 0;
        long readAttTime = 0;
        long saveAttTime = 0;
        long removeAttCount = 0;
        long removeAttTime = 0;
        while (true) {
            // Polled at the top of each page so an abort is seen between pages.
            getSessionFactory().isAborted();

            long start = DatetimeUtils.nowMillis();
            List<MessageRow> messageRows = getSessionFactory().getDaoFactory().getMessageDao()
                    .getRows(messageFilter, messageCriteria);
            msgTime += DatetimeUtils.nowMillis() - start;
            getSessionFactory().elapsed(start, "Received %s messages", messageRows.size());
            msgCount += messageRows.size();
            // The offset moves forward by the limit on every pass, so 0, 500, 1000 and so on. The
            // message rows stay in place, because removal goes through the file DAO and not the
            // message DAO, so each page stays aligned with the previous one.
            messageCriteria.setOffset(messageCriteria.getOffset().longValue()
                    + messageCriteria.getLimit().longValue());

            // An empty page ends the conversion. The version is stamped before the blob table is
            // dropped, so if the update throws, the table is left in place.
            if (messageRows.isEmpty()) {
                getSessionFactory().info("Total message count {}", msgCount);
                getSessionFactory().info("Total removed message count {}", removeMsgCount);
                getSessionFactory().info("Total message get time {}", ConverterUtils.formatTime(msgTime));
                getSessionFactory().info("Total message read time {}", ConverterUtils.formatTime(readMsgTime));
                getSessionFactory().info("Total message save time {}", ConverterUtils.formatTime(saveMsgTime));
                getSessionFactory().info("Total message remove time {}", ConverterUtils.formatTime(removeMsgTime));

                getSessionFactory().info("Total attachment count {}", attCount);
                getSessionFactory().info("Total removed attachment count {}", removeAttCount);
                getSessionFactory().info("Total attachment get time {}", ConverterUtils.formatTime(attTime));
                getSessionFactory().info("Total attachment read time {}", ConverterUtils.formatTime(readAttTime));
                getSessionFactory().info("Total attachment save time {}", ConverterUtils.formatTime(saveAttTime));
                getSessionFactory().info("Total attachment remove time {}", ConverterUtils.formatTime(removeAttTime));

                getSessionFactory().info("Total count {}", msgCount + attCount);
                getSessionFactory().info("Total removed count {}", removeMsgCount + removeAttCount);
                getSessionFactory().info("Total get time {}", ConverterUtils.formatTime(msgTime + attTime));
                getSessionFactory().info("Total read time {}", ConverterUtils.formatTime(readMsgTime + readAttTime));
                getSessionFactory().info("Total save time {}", ConverterUtils.formatTime(saveMsgTime + saveAttTime));
                getSessionFactory().info("Total remove time {}",
                        ConverterUtils.formatTime(removeMsgTime + removeAttTime));

                updatePointInfo(pointRow);
                getSessionFactory().getDaoFactory().getSystemDao().dropRecoveryPointBlobTable(objectRow, pointRow);
                break;
            }

            MailAttachmentRow attachmentFilter = new MailAttachmentRow();
            // Attachments are filtered on column 1 against the ids of this page's messages, which
            // matches the filter column set in createAttachmentDaoCriteria.
            attachmentFilter.setColumnValue(1,
                    messageRows.stream().map(MessageRow::getId).collect(Collectors.toList()));
            start = DatetimeUtils.nowMillis();
            List<MailAttachmentRow> attachmentRows = getSessionFactory().getDaoFactory().getMailAttachmentDao()
                    .getRows(attachmentFilter, attachmentCriteria);
            attTime += DatetimeUtils.nowMillis() - start;
            getSessionFactory().elapsed(start, "Received %s attachments", attachmentRows.size());
            attCount += attachmentRows.size();

            // Attachments are rewritten and their old entries removed before the messages of the
            // same page are processed.
            for (MailAttachmentRow attachmentRow : attachmentRows) {
                State state = readAndSave(attachmentRow, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                readAttTime += state.getState(ELAPSED_READ, long.class, 0L);
                saveAttTime += state.getState(ELAPSED_WRITE, long.class, 0L);
            }
            State attState = removeFileIds(attachmentRows, pointRow, "attachments");
            removeAttTime += attState.getState(ELAPSED_WRITE, long.class, 0L);
            removeAttCount += attState.getState(REMOVED_COUNT, int.class, 0);

            for (MessageRow messageRow : messageRows) {
                State state = readAndSave(messageRow, pointRow, BlobPrefix.OFFICE365_MAIL);
                readMsgTime += state.getState(ELAPSED_READ, long.class, 0L);
                saveMsgTime += state.getState(ELAPSED_WRITE, long.class, 0L);
            }
            State msgState = removeFileIds(messageRows, pointRow, "messages");
            removeMsgTime += msgState.getState(ELAPSED_WRITE, long.class, 0L);
            removeMsgCount += msgState.getState(REMOVED_COUNT, int.class, 0);
        }
    }

    /**
     * Streams one row's stored file through readStream and saves it again under the given prefix.
     * The write runs inside the read callback, so the ELAPSED_READ time also includes the
     * ELAPSED_WRITE time.
     */
    private State readAndSave(Row row, PointRow pointRow, BlobPrefix prefix) {
        State state = new State();
        long startRead = DatetimeUtils.nowMillis();
        getSessionFactory().getDaoFactory().getFileDao().readStream(row, pointRow, is -> {
            long startWrite = DatetimeUtils.nowMillis();
            try {
                // A stream with no bytes is not saved, but its write time is
                // still recorded by the finally block.
                PushbackInputStream pis = new PushbackInputStream(is, 1);
                // One byte is read and pushed back, so an empty stream can be detected without
                // losing the first byte of a non-empty one.
                int first = pis.read();
                if (first != -1) {
                    pis.unread(first);
                    getSessionFactory().getDaoFactory().getFileDao().save(pis, pointRow, row, prefix, true);
                    getSessionFactory().dElapsed(startWrite, "Write \"%s\"", prefix);
                }
            } catch (IOException ex) {
                // IOException from the peek or the save is rethrown unchecked through
                // CommonException.
                throw CommonException.build(ex);
            } finally {
                state.addState(ELAPSED_WRITE, DatetimeUtils.nowMillis() - startWrite);
            }
        });
        getSessionFactory().dElapsed(startRead, "Read \"%s\"", prefix);
        state.addState(ELAPSED_READ, DatetimeUtils.nowMillis() - startRead);
        return state;
    }

    /**
     * Deletes the file entries of all given rows in one transaction and reports the time taken and
     * the number removed. For an empty list no delete is run and both values stay 0, so callers
     * can always read the keys.
     */
    private State removeFileIds(List<? extends Row> rows, PointRow pointRow, String label) {
        State state = new State();
        state.addState(ELAPSED_WRITE, 0L);
        state.addState(REMOVED_COUNT, 0);

        if (!rows.isEmpty()) {
            long start = DatetimeUtils.nowMillis();
            int count = TransactionalProvider.wrap(() -> getSessionFactory().getDaoFactory().getFileDao()
                    .delete(rows, pointRow, (String) null), getSessionFactory());
            state.addState(ELAPSED_WRITE, DatetimeUtils.nowMillis() - start);
            state.addState(REMOVED_COUNT, count);
            getSessionFactory().elapsed(start, "Removed %s blob %s", count, label);
        }
        return state;
    }

    /**
     * Writes the threshold version into the point, so voidHandle skips it on later runs. The
     * update changes column 9 of the row found by column 0, and anything other than exactly one
     * updated row throws.
     */
    private void updatePointInfo(PointRow pointRow) {
        pointRow.setVersion("10.1.0.45708");

        int updated = getSessionFactory().getDaoFactory().getPointDao().update(pointRow,
                DaoCriteria.newBuilder()
                        .setModifyColumns(RowUtils.buildColumns(PointRow.class, 9))
                        .setFilterColumns(RowUtils.buildColumns(PointRow.class, 0)).build()
        );
        if (updated != 1) {
            throw CommonException.build("Incorrect update result. Waiting 1 item, but updated {}", updated);
        }
        getSessionFactory().info("Update point version successfully \"{}\"", pointRow.getVersion());
    }

    private DaoCriteria.Builder createMessageDaoCriteria() {
        // Messages come in pages of 500, ordered ascending by column 0. A stable order is what
        // keeps offset paging from skipping or repeating rows.
        return DaoCriteria.newBuilder()
                .setOutColumns(RowUtils.buildColumns(MessageRow.class, 0, 19))
                .setOrderColumns(RowUtils.buildColumns(MessageRow.class, 0))
                .setLimit(500).setOffset(0).setOrder(Ordering.ASC);
    }

    private DaoCriteria.Builder createAttachmentDaoCriteria() {
        return DaoCriteria.newBuilder()
                .setOutColumns(RowUtils.buildColumns(MailAttachmentRow.class, 0, 9))
                .setFilterColumns(RowUtils.buildColumns(MailAttachmentRow.class, 1))
                .setOrderColumns(RowUtils.buildColumns(MailAttachmentRow.class));
    }
}
