package com.company.core.handler;

import com.company.controller.remote.protocol.PrimaryProtocolExtender;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.data.SessionFactory;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.ProtobufUtil;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.StringUtils;

import java.util.Objects;

/**
 * Deletes a recovery point. The rows of the point that the next point still needs move into it
 * (move), the next point then builds on the deleted point's parent, and the point is gone.
 */
public abstract class AbstractDeleteBackupV2Handler<R, S extends SessionFactory> extends AbstractHandler<R, S> {

    private final String directorBackupId;
    private final String directorSavePointId;

    /**
     * @param directorBackupId    the backup of the point, null to take it from the point
     * @param directorSavePointId the point to delete, null to take it from the request
     */
    public AbstractDeleteBackupV2Handler(String directorBackupId, String directorSavePointId) {
        this.directorBackupId = directorBackupId;
        this.directorSavePointId = directorSavePointId;
    }

    /**
     * Moves the rows of fromPoint that toPoint still needs into toPoint; toPoint is null when the
     * deleted point is the last one.
     */
    protected abstract void move(S sessionFactory, ObjectRow objectRow, PointRow fromPointRow, PointRow toPointRow);

    @Override
    protected R doHandle() {
        // With no point id given, the request's source savepoint names the point to delete.
        String pointId = StringUtils.isEmpty(directorSavePointId)
                ? ProtobufUtil.getSourceSavepoint(getSessionFactory()).getId()
                : directorSavePointId;
        // An empty id reads no row, so it ends in the not-found error below.
        PointRow pointRow = StringUtils.isEmpty(pointId) ? null : getSessionFactory().getDaoFactory().getPointDao().get(pointId);
        // A point that belongs to a backup other than the one given is reported as not found, the
        // same as a missing point.
        if (Objects.isNull(pointRow)
                || StringUtils.notEmpty(directorBackupId) && !Objects.equals(directorBackupId, pointRow.getObjectId())) {
            throw CommonException.newBuilder()
                    .setCode(ExceptionCode.RESOURCE_NOT_FOUND)
                    .setId(PrimaryProtocolExtender.ErrorCode.RESOURCE_NOT_FOUND.getCode())
                    .setMessage("The recovery point \"%s\" is not in the repository", pointId)
                    .build();
        }
        deletePoint(getSessionFactory(), pointRow);
        return null;
    }

    /**
     * Deletes the point in one transaction: its rows go to the next point, the next point takes the
     * deleted point's parent (and becomes a full point when that parent is none), and the point
     * and its attributes are removed.
     */
    public void deletePoint(S sessionFactory, PointRow pointRow) {
        // The next point is the one whose parent is the deleted point; null when the deleted point
        // is the last.
        PointRow childFilter = new PointRow();
        childFilter.setParentId(pointRow.getId());
        PointRow nextPointRow = sessionFactory.getDaoFactory().getPointDao().get(childFilter);
        // The next point and the object are read before the transaction opens.
        ObjectRow objectRow = sessionFactory.getDaoFactory().getObjectDao().get(pointRow.getObjectId());

        TransactionalProvider.wrap(() -> {
            // move runs first, while the deleted point's rows still exist and the next point still
            // names it as parent.
            move(sessionFactory, objectRow, pointRow, nextPointRow);
            if (Objects.nonNull(nextPointRow)) {
                nextPointRow.setParentId(pointRow.getParentId());
                // With no parent left, the next point has nothing to build on, so it becomes a
                // full point.
                if (Objects.isNull(pointRow.getParentId())) {
                    nextPointRow.setType(BackupType.FULL);
                }
                sessionFactory.getDaoFactory().getPointDao().save(nextPointRow);
            }
            // The attributes go in the same transaction as the point, so a failure keeps both or
            // neither.
            PointAttributeRow attributeFilter = new PointAttributeRow();
            attributeFilter.setPointId(pointRow.getId());
            sessionFactory.getDaoFactory().getPointAttributeDao().delete(attributeFilter);
            PointRow pointFilter = new PointRow();
            pointFilter.setId(pointRow.getId());
            sessionFactory.getDaoFactory().getPointDao().delete(pointFilter);
        }, sessionFactory);
        // Logged only after wrap returns, that is, after the commit.
        sessionFactory.info("Recovery point {} deleted", pointRow.getId());
    }
}
