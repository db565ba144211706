package com.company.core.util;

import com.company.controller.remote.protocol.JavaProtocolExtender;
import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupObjectType;
import com.company.core.dao.model.data.BackupType;
import com.company.core.data.SessionFactory;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;

import java.util.List;
import java.util.Objects;

/**
 * Repository-side steps shared by the jobs: the points and attributes of the request, and the
 * state an incremental backup compares against.
 */
public final class RepositoryUtil {

    private RepositoryUtil() {
    }

    /**
     * The kind of object the request's entry backs up.
     */
    public static BackupObjectType getProductType(SessionFactory<?, ?> sessionFactory) {
        JavaProtocolExtender.EntryType entry = ProtobufUtil.getEntry(sessionFactory);
        // Stops here with a message, since a switch on a null enum throws NullPointerException.
        if (Objects.isNull(entry)) {
            throw CommonException.build("The request names no entry type");
        }
        // No default branch: the switch must name every entry type, so a new constant has to be
        // mapped here.
        return switch (entry) {
            case USER_MAILBOX -> BackupObjectType.USER_MAILBOX;
            case OTHER_MAILBOX -> BackupObjectType.OTHER_MAILBOX;
        };
    }

    /**
     * The stored point the request names as its source savepoint; null when it is not stored.
     */
    public static PointRow getSourceSavepoint(SessionFactory<?, ?> sessionFactory) {
        // Looked up by the id in the request. A request without a source savepoint asks for the id
        // of the protobuf default.
        return sessionFactory.getDaoFactory().getPointDao().get(ProtobufUtil.getSourceSavepoint(sessionFactory).getId());
    }

    /**
     * A new attribute of the point with the number as its value; the caller saves it.
     */
    public static PointAttributeRow createLongPointAttribute(SessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                             AttributeCode code, long value) {
        // Stored as text; 42 becomes "42".
        return createStringPointAttribute(sessionFactory, pointRow, code, String.valueOf(value));
    }

    /**
     * A new attribute of the point; the caller saves it.
     */
    public static PointAttributeRow createStringPointAttribute(SessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                               AttributeCode code, String value) {
        PointAttributeRow attribute = new PointAttributeRow();
        // Each call generates a new id, so calling twice makes two attributes, not one.
        attribute.generateId(sessionFactory);
        attribute.setCode(code);
        attribute.setValue(value);
        // The attribute belongs to the same object as its point.
        attribute.setObjectId(pointRow.getObjectId());
        attribute.setPointId(pointRow.getId());
        return attribute;
    }

    /**
     * Fills the DAO's temporary last savepoint for an incremental point: the newest version of
     * each item visible from the point, among the rows matching the filter row. A full point
     * compares against nothing, so nothing is prepared for it.
     *
     * @param criteria its filter columns pick the filter row's columns; null for those holding a
     *                 value
     */
    public static <R extends Row> void preparePreviousBackups(SessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                              R filter, IncrementalBackupDao<R> dao,
                                                              DaoCriteria criteria) {
        // Objects.equals treats a point with no type as not incremental, so nothing is prepared
        // for it.
        if (!Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
            return;
        }
        // Taken before the preparation, so dElapsed logs how long it took.
        long start = System.currentTimeMillis();
        dao.prepareTempLastSavepoint(pointRow, filter, criteria);
        sessionFactory.dElapsed(start, "Prepared the last savepoint of point %s", pointRow.getId());
    }

    /**
     * {@link #preparePreviousBackups} over every item.
     */
    public static <R extends Row> void preparePreviousBackups(SessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                              IncrementalBackupDao<R> dao) {
        // Null filter and criteria: no column narrows the rows.
        preparePreviousBackups(sessionFactory, pointRow, null, dao, null);
    }

    /**
     * Makes the rows' blobs readable through FileDao.getFile before a recovery reads them. The
     * blobs of a folder repository are local files already, so there is nothing to stage.
     */
    public static void prepareBlobsForRows(SessionFactory<?, ?> sessionFactory, List<? extends Row> rows,
                                           PointRow pointRow, BlobPrefix prefix) {
        // Only logs a count. The rows must not be null, since their size is read.
        sessionFactory.debug("{} {} blobs of point {} are in place", rows.size(), prefix, pointRow.getId());
    }

    /**
     * Removes what {@link #prepareBlobsForRows} staged. The files read were the repository's own
     * blobs, which stay.
     */
    public static void deletedPreparedBlobs(SessionFactory<?, ?> sessionFactory, List<? extends Row> rows,
                                            BlobPrefix prefix) {
        // Only logs a count. The rows must not be null, since their size is read.
        sessionFactory.debug("{} {} blobs were read in place, nothing to remove", rows.size(), prefix);
    }
}
