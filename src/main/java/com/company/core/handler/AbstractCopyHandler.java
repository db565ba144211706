package com.company.core.handler;

import com.company.controller.remote.protocol.PrimaryProtocol;
import com.company.core.dao.Dao;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.data.SessionFactory;
import com.company.core.util.CopyHolder;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.QueueUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Copies a backup into the repository the request names as target: the recovery point of the
 * request and the points it builds on, oldest first, each with its rows and blobs and with the
 * same ids. A copy reads only the source repository, so none of the backup handler's hooks that
 * reach Microsoft 365 run.
 */
public abstract class AbstractCopyHandler<S extends SessionFactory> extends AbstractHandler<Void, S> {

    /**
     * Also sets the queue capacity in copyPoint: 1000 holders, two pages.
     */
    private static final int PAGE_SIZE = 500;

    /**
     * An empty blob file, copied in place of a blob that the source does not have (a contact
     * without a photo), so that the target has the same blobs as the source.
     */
    public static final File EMPTY_FILE = createEmptyFile();

    /**
     * Rows of the point being copied, with their blob files, on their way to the target.
     */
    protected BlockingQueue<CopyHolder> holders;

    /**
     * @param backupHandler the backup whose points are copied; the copy reads them from the
     *                      repository, so the handler itself does not run
     */
    public AbstractCopyHandler(Handler<?, ? super S> backupHandler) {
    }

    protected abstract S createTargetSessionFactory(PrimaryProtocol.Request request);

    /**
     * Puts every row of the point, with its blob files, into holders.
     */
    protected abstract void prepareCopyData(S sessionFactory, PointRow pointRow);

    /**
     * Saves one copied row in the target session.
     */
    protected abstract void processRow(S sessionFactory, Row row);

    /**
     * Tells the target which blobs of an incremental point stay as they were.
     */
    protected abstract void processIncremental(S sessionFactory, PointRow pointRow);

    /**
     * Puts the rows of one class that belong to the point into holders, page by page.
     */
    protected <T extends Row> void processRowForBackCopyDiscrete(Dao<T> dao, PointRow pointRow, Class<T> rowClass, S sessionFactory) {
        T filter;
        try {
            // Each row class needs a no-argument constructor to serve as the filter.
            filter = rowClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw CommonException.build(ex);
        }
        filter.setColumnValue(IndexDefinition.POINT_ID, pointRow.getId());
        // Paging by offset: with 1200 rows the pages start at 0, 500 and 1000. A fourth, empty
        // page at 1500 ends the loop.
        DaoCriteria.Builder criteria = DaoCriteria.newBuilder().setOffset(0).setLimit(PAGE_SIZE);
        List<T> rows;
        do {
            rows = dao.getRows(filter, criteria);
            criteria.setOffset(criteria.getOffset() + criteria.getLimit());
            for (T row : rows) {
                sessionFactory.isAborted();
                QueueUtils.offer(new CopyHolder(row), holders);
            }
        } while (!rows.isEmpty());
    }

    private static File createEmptyFile() {
        try {
            // Made once, when the class loads. An IOException here makes the class fail to
            // initialize.
            File file = File.createTempFile("empty", ".blob");
            file.deleteOnExit();
            return file;
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    @Override
    protected Void doHandle() {
        S source = getSessionFactory();
        PrimaryProtocol.Request request = source.getRequest();
        // Checked before any repository is read.
        if (StringUtils.isEmpty(request.getTargetRepository())) {
            throw CommonException.build("The request names no target repository for the copy");
        }
        PointRow pointRow = RepositoryUtil.getSourceSavepoint(source);
        if (Objects.isNull(pointRow)) {
            throw CommonException.build("The recovery point \"%s\" is not in the repository",
                    request.getSourceSavepoint().getId());
        }
        // The target session is the same request, with the target repository in place of the
        // source.
        S target = createTargetSessionFactory(request.toBuilder().setRepository(request.getTargetRepository()).build());
        try {
            ObjectRow objectRow = source.getDaoFactory().getObjectDao().get(pointRow.getObjectId());
            target.getDaoFactory().getObjectDao().save(objectRow);
            // Ordering by id puts a parent before the points built on it only when ids grow with
            // each new point.
            List<PointRow> chain = source.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()).stream()
                    .map(id -> source.getDaoFactory().getPointDao().get(id))
                    .sorted(Comparator.comparing(PointRow::getId))
                    .toList();
            for (PointRow point : chain) {
                PointRow existing = target.getDaoFactory().getPointDao().get(point.getId());
                // A point still RUNNING in the target is left from a broken copy, so it is copied
                // again.
                if (Objects.nonNull(existing) && existing.getStatus() != PointRow.STATUS_RUNNING) {
                    source.info("Recovery point {} is in the target already", point.getId());
                    continue;
                }
                copyPoint(source, target, point);
            }
        } finally {
            // The target's DAO factory is closed even when a copy fails.
            target.getDaoFactory().close();
        }
        return null;
    }

    /**
     * Copies one point: the rows and blobs go through holders to a writer on the target, the point
     * attributes after them, and the point row is marked finished last, so that a broken copy
     * leaves no finished point behind.
     */
    private void copyPoint(S source, S target, PointRow pointRow) {
        source.info("Copy recovery point {}", pointRow.getId());
        // The source status is kept so it can be restored at the end. Until then the target shows
        // RUNNING, which a later copy treats as unfinished.
        int status = pointRow.getStatus();
        pointRow.setStatus(PointRow.STATUS_RUNNING);
        target.getDaoFactory().getPointDao().save(pointRow);

        // A new queue for each point. It is kept in a field because prepareCopyData in the
        // subclass fills it.
        holders = new LinkedBlockingQueue<>(PAGE_SIZE * 2);
        AtomicBoolean finished = new AtomicBoolean();
        Future<?> writer = SessionUtil.async(() -> writeHolders(target, pointRow, finished), "Copy", source.getName());
        try {
            prepareCopyData(source, pointRow);
            for (PointAttributeRow attributeRow : source.getDaoFactory().getPointAttributeDao().getAll(pointRow.getId())) {
                QueueUtils.offer(new CopyHolder(attributeRow), holders);
            }
        } finally {
            // Set in finally so the writer stops even when preparing throws. Waiting here keeps
            // the writer from reading the holders field after the next point replaces it.
            finished.set(true);
            ThreadUtils.waitCompleteFuture(writer);
        }
        // The abort is checked after the writer has ended and before the point gets its final
        // status.
        source.isAborted();
        if (pointRow.getType() == BackupType.INCREMENTAL) {
            processIncremental(target, pointRow);
        }
        // The restored status is saved last, after every row, blob and incremental step.
        pointRow.setStatus(status);
        target.getDaoFactory().getPointDao().save(pointRow);
    }

    private void writeHolders(S target, PointRow pointRow, AtomicBoolean finished) {
        while (true) {
            CopyHolder holder = QueueUtils.shortPoll(holders);
            if (Objects.isNull(holder)) {
                // Holders offered before finished was set are still in the queue, so the writer
                // ends only when the queue is also empty.
                if (finished.get() && holders.isEmpty()) {
                    return;
                }
                continue;
            }
            try {
                processRow(target, holder.getRow());
                for (Pair<File, BlobPrefix> file : holder.getFiles()) {
                    // A null or missing file is skipped. EMPTY_FILE is a real file, so an empty
                    // blob is still saved.
                    if (Objects.nonNull(file.getLeft()) && file.getLeft().isFile()) {
                        try (InputStream content = new FileInputStream(file.getLeft())) {
                            target.getDaoFactory().getFileDao().save(content, pointRow, holder.getRow(), file.getRight());
                        }
                    }
                }
            } catch (IOException | RuntimeException ex) {
                // The source keeps producing until it sees the failure, so the queue is still
                // drained.
                getSessionFactory().registerError(ex);
            }
        }
    }
}
