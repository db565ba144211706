package com.company.core.handler;

import com.company.controller.remote.protocol.PrimaryProtocolExtender;
import com.company.core.ApplicationContextProvider;
import com.company.core.dao.DaoFactory;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.data.DetailedInfo;
import com.company.core.data.SessionFactory;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.RepositoryUtil;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.DatetimeUtils;

import java.sql.Timestamp;
import java.util.List;
import java.util.Objects;

/**
 * The backup of one object (a mailbox) into a new recovery point. The steps are fixed here and the
 * subclass gives each of them: the permission check, the object, its size, the items, the point
 * attributes and the log. The point builds on the last finished point of the object, and the
 * delete handler keeps the number of points the request asks for.
 *
 * @param <U> the backed-up object as the subclass reads it
 */
public abstract class AbstractBackupHandler<R, S extends SessionFactory, U> extends AbstractHandler<R, S> {

    /**
     * Version of the points this framework writes; from 10.1.0.45708 on a point keeps its blobs in
     * the blob store.
     */
    public static final String POINT_VERSION = "11.0.0.0";
    /**
     * Saved on the point when any step from backupItems to the second flush throws.
     */
    private static final int STATUS_FAILED = 2;

    /**
     * When this is not an AbstractDeleteBackupV2Handler, retention is skipped.
     */
    private final Handler<?, ? super S> deleteHandler;

    public AbstractBackupHandler(Handler<?, ? super S> deleteHandler) {
        this.deleteHandler = deleteHandler;
    }

    protected abstract boolean hasPermissions(S sessionFactory);

    protected abstract U getBackupItem(S sessionFactory);

    protected abstract String getBackupName(S sessionFactory, U item);

    protected abstract String getPointName(S sessionFactory, U item);

    protected abstract Long getBackupSize(S sessionFactory, U item);

    protected abstract void backupItems(S sessionFactory, PointRow pointRow, U item);

    protected abstract void logBackupDetails(S sessionFactory, U item);

    /**
     * Saves what the next backup needs to know about the new point, after its items are written.
     */
    protected void createPointAttributes(PointRow pointRow) {
    }

    /**
     * Logs the counts of one kind of item.
     */
    protected void logDetails(String label, DetailedInfo detailedInfo) {
        getSessionFactory().info("{}: discovered {}, processed {}, saved {}", label,
                detailedInfo.getDiscoveredCount().get(), detailedInfo.getProcessedCount().get(),
                detailedInfo.getSavedCount().get());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected R doHandle() {
        S sessionFactory = getSessionFactory();
        // Checked before anything is read or written, so a refused backup leaves no object row and
        // no point.
        if (!hasPermissions(sessionFactory)) {
            throw CommonException.newBuilder()
                    .setCode(ExceptionCode.INSUFFICIENT_PERMISSIONS)
                    .setId(PrimaryProtocolExtender.ErrorCode.INSUFFICIENT_PERMISSIONS.getCode())
                    .setMessage("Insufficient permissions for the backup")
                    .build();
        }
        U item = getBackupItem(sessionFactory);
        sessionFactory.getCalculatingDetailedInfo().started();
        Long size = getBackupSize(sessionFactory, item);
        sessionFactory.getCalculatingDetailedInfo().finished();
        String pointName = getPointName(sessionFactory, item);
        sessionFactory.info("Backup of \"{}\" ({}), about {} bytes", getBackupName(sessionFactory, item), pointName, size);

        DaoFactory<?> daoFactory = sessionFactory.getDaoFactory();
        // The object row is found or made before the point, so the point always gets an object id.
        ObjectRow objectRow = getObjectRow(sessionFactory, pointName);
        // The parent is the newest finished point as the session corrects it. With none, the new
        // point is FULL.
        PointRow lastPointRow = sessionFactory.getCorrectedLastPointRow(getLastPointRow(sessionFactory, objectRow));

        PointRow pointRow = new PointRow();
        pointRow.generateId(sessionFactory);
        pointRow.setObjectId(objectRow.getId());
        pointRow.setParentId(Objects.isNull(lastPointRow) ? null : lastPointRow.getId());
        pointRow.setName(pointName);
        pointRow.setType(Objects.isNull(lastPointRow) ? BackupType.FULL : BackupType.INCREMENTAL);
        pointRow.setStatus(PointRow.STATUS_RUNNING);
        pointRow.setCreated(new Timestamp(DatetimeUtils.nowMillis()));
        pointRow.setVersion(POINT_VERSION);
        // The point is saved as RUNNING before its items, so the rows can refer to its id. A point
        // left RUNNING is never picked as a parent, because getLastPointRow reads only finished
        // points.
        daoFactory.getPointDao().save(pointRow);
        sessionFactory.info("Recovery point {} ({}) of object {}", pointRow.getId(), pointRow.getType(), objectRow.getId());

        try {
            backupItems(sessionFactory, pointRow, item);
            // The counts of the point include the child rows still being written.
            ApplicationContextProvider.getBean(RowSaverProcess.class).flush(sessionFactory);
            sessionFactory.isAborted();
            createPointAttributes(pointRow);
            // This flush writes the attribute rows before the point is marked finished.
            ApplicationContextProvider.getBean(RowSaverProcess.class).flush(sessionFactory);
        } catch (RuntimeException ex) {
            // Only a RuntimeException marks the point failed. The exception is rethrown, so the
            // entry reports the job as failed.
            pointRow.setStatus(STATUS_FAILED);
            daoFactory.getPointDao().save(pointRow);
            throw ex;
        }
        // The point is marked finished only after all its rows are flushed.
        pointRow.setStatus(PointRow.STATUS_FINISHED);
        pointRow.setFinished(new Timestamp(DatetimeUtils.nowMillis()));
        // The stored size is the bytes processed, not the estimate from getBackupSize.
        pointRow.setSize(sessionFactory.getProcessedSize().get());
        daoFactory.getPointDao().save(pointRow);
        sessionFactory.getStatus().setPointId(pointRow.getId());

        logBackupDetails(sessionFactory, item);
        // Runs after the new point is finished, so the new point counts toward the number kept.
        applyRetention(sessionFactory, objectRow);
        return null;
    }

    /**
     * The object of the backup, found by its name, or made the first time it is backed up.
     */
    private ObjectRow getObjectRow(S sessionFactory, String name) {
        // Objects are matched by name and product type, so the same name under another type is a
        // different object.
        ObjectRow filter = new ObjectRow();
        filter.setName(name);
        filter.setType(RepositoryUtil.getProductType(sessionFactory));
        ObjectRow objectRow = sessionFactory.getDaoFactory().getObjectDao().get(filter);
        if (Objects.isNull(objectRow)) {
            objectRow = filter;
            objectRow.generateId(sessionFactory);
            sessionFactory.getDaoFactory().getObjectDao().save(objectRow);
        }
        return objectRow;
    }

    private PointRow getLastPointRow(S sessionFactory, ObjectRow objectRow) {
        PointRow filter = new PointRow();
        filter.setObjectId(objectRow.getId());
        filter.setStatus(PointRow.STATUS_FINISHED);
        // The point with the highest id counts as the last one.
        return sessionFactory.getDaoFactory().getPointDao().get(filter, DaoCriteria.newBuilder()
                .setOrderColumns(PointRow.ID_INDEX)
                .setOrder(Ordering.DESC)
                .setLimit(1));
    }

    /**
     * Deletes the oldest finished points of the object, through the delete handler, while there are
     * more than the request keeps; 0 keeps them all.
     */
    @SuppressWarnings("unchecked")
    private void applyRetention(S sessionFactory, ObjectRow objectRow) {
        int keep = sessionFactory.getRequest().getRetentionPoints();
        if (keep <= 0 || !(deleteHandler instanceof AbstractDeleteBackupV2Handler)) {
            return;
        }
        PointRow filter = new PointRow();
        filter.setObjectId(objectRow.getId());
        filter.setStatus(PointRow.STATUS_FINISHED);
        List<PointRow> points = sessionFactory.getDaoFactory().getPointDao().getRows(filter, DaoCriteria.newBuilder()
                .setOrderColumns(PointRow.ID_INDEX)
                .setOrder(Ordering.ASC));
        // For example, with keep 3 and 5 finished points, the two oldest are deleted. With fewer
        // points than keep, the bound is negative and nothing runs.
        for (int i = 0; i < points.size() - keep; i++) {
            sessionFactory.info("Retention: delete recovery point {}", points.get(i).getId());
            ((AbstractDeleteBackupV2Handler<?, S>) deleteHandler).deletePoint(sessionFactory, points.get(i));
        }
    }
}
