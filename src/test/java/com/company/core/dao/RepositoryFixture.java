/*
 * Builds a repository for one test: a Spring context from CoreConfiguration, a session on the
 * given folder with the mail module's DAO factory, and one mailbox object row that every point
 * belongs to. point, version and fill create rows the way the tests need them, and close shuts the
 * DAO factory and then the context.
 */
package com.company.core.dao;

import com.company.controller.remote.protocol.PrimaryProtocol;
import com.company.core.CoreConfiguration;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupObjectType;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;

import java.nio.file.Path;
import java.sql.Timestamp;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.MediaType;

/**
 * A repository in a folder, a session on it with the module's DAO factory, and rows to fill it:
 * every test works through the same DAO calls the jobs make.
 */
final class RepositoryFixture implements AutoCloseable {

    private final AnnotationConfigApplicationContext context;
    private final SessionFactory<OutlookDaoFactory, ?> sessionFactory;
    private final ObjectRow object;

    /**
     * The object row is saved here because point() stores its id on every point.
     */
    RepositoryFixture(Path folder) {
        context = new AnnotationConfigApplicationContext(CoreConfiguration.class);
        sessionFactory = newSession(folder);
        object = new ObjectRow();
        object.generateId(sessionFactory);
        object.setName("mailbox");
        object.setType(BackupObjectType.USER_MAILBOX);
        dao().getObjectDao().save(object);
    }

    SessionFactory<OutlookDaoFactory, ?> newSession(Path folder) {
        // Only the repository path is set on the request, and the second argument is null.
        SessionFactory<OutlookDaoFactory, ?> session = new SessionFactory<>(
                PrimaryProtocol.Request.newBuilder().setRepository(folder.toString()).build(), null);
        session.setDaoFactory(new OutlookDaoFactory());
        return session;
    }

    SessionFactory<OutlookDaoFactory, ?> session() {
        return sessionFactory;
    }

    OutlookDaoFactory dao() {
        return sessionFactory.getDaoFactory();
    }

    /**
     * A stored point of the object; a null parent makes a full point.
     */
    PointRow point(PointRow parent) {
        PointRow point = new PointRow();
        point.generateId(sessionFactory);
        point.setObjectId(object.getId());
        point.setParentId(parent == null ? null : parent.getId());
        point.setName("point");
        // FULL or INCREMENTAL follows from the parent alone; every point is saved as finished with
        // the same name.
        point.setType(parent == null ? BackupType.FULL : BackupType.INCREMENTAL);
        point.setStatus(PointRow.STATUS_FINISHED);
        point.setCreated(new Timestamp(System.currentTimeMillis()));
        point.setVersion("10.1.0.45708");
        dao().getPointDao().save(point);
        return point;
    }

    /**
     * A new version of the item: a fresh id (newer than every earlier one), the given point and
     * status, and every other column left empty given a plain value.
     */
    static <R extends Row> R version(R row, SessionFactory<?, ?> session, String pointId, Status status) {
        // generateId runs first and fill runs last, so fill finds the id, point and status already
        // set and keeps them.
        row.generateId(session);
        row.setColumnValue(IndexDefinition.POINT_ID, pointId);
        row.setColumnValue(IndexDefinition.STATUS, status);
        return fill(row);
    }

    /**
     * Gives every column that is still null a fixed default chosen by its class, keeps any value
     * already set, and returns the same row so that calls can be chained.
     */
    static <R extends Row> R fill(R row) {
        Class<?>[] classes = row.getClasses();
        for (int i = 0; i < classes.length; i++) {
            if (row.getColumnValue(i) != null) {
                continue;
            }
            Class<?> type = classes[i];
            Object value;
            if (type == Timestamp.class) {
                value = new Timestamp(1_700_000_000_000L);
            } else if (type == boolean.class || type == Boolean.class) {
                // The check covers both primitive and boxed boolean columns.
                value = false;
            } else if (type == Long.class) {
                value = 1L;
            } else if (type == Integer.class) {
                value = 1;
            } else if (type == MediaType.class) {
                value = MediaType.TEXT_PLAIN;
            } else if (type.isEnum()) {
                // An enum column gets its first declared constant.
                value = type.getEnumConstants()[0];
            } else {
                // Every class not listed above, String included, gets a dash.
                value = "-";
            }
            row.setColumnValue(i, value);
        }
        return row;
    }

    @Override
    public void close() {
        // The DAO factory is closed before the context.
        dao().close();
        context.close();
    }
}
