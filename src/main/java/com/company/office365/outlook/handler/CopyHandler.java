/*
 * Copies an Outlook backup point into a target store that is built from the request.
 * prepareCopyData gathers the point's users and folders, then its message, contact, calendar and
 * OneNote rows, into the inherited holders. processRow writes each gathered row through the DAO
 * that matches its concrete class. processIncremental handles the blob data of the same four item
 * kinds. The factory from createTargetSessionFactory carries an OutlookDaoFactory, which the other
 * methods depend on when they cast getDaoFactory().
 */
package com.company.office365.outlook.handler;

import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.entry.AbstractEntry;
import com.company.core.handler.AbstractCopyHandler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.AttendeeRow;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarBodyRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MailBodyRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.OneNoteResourceRow;
import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.handler.backup.BackupHandler;
import com.company.office365.outlook.util.OutlookBackupCopyUtil;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.controller.remote.protocol.PrimaryProtocol;

public class CopyHandler extends AbstractCopyHandler<OutlookSessionFactory<?, ?>> {

    public CopyHandler() {
        // Each CopyHandler hands its own new BackupHandler to the parent constructor.
        super(new BackupHandler());
    }

    @Override
    protected OutlookSessionFactory<?, ?> createTargetSessionFactory(PrimaryProtocol.Request request) {
        // The factory is built from the request alone, with null for the second argument, and the
        // DAO factory is attached separately on the next line.
        OutlookSessionFactory<OutlookDaoFactory, ?> sessionFactory = new OutlookSessionFactory<>(request, null);
        // This must happen before the factory is returned, because prepareCopyData, processRow and
        // processIncremental all cast getDaoFactory() to OutlookDaoFactory and call its DAOs.
        sessionFactory.setDaoFactory(AbstractEntry.getBean(OutlookDaoFactory.class));
        return sessionFactory;
    }

    @Override
    protected void prepareCopyData(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        // Users and folders go through the inherited discrete back-copy routine with their own DAO
        // and row class, and use the sessionFactory argument.
        processRowForBackCopyDiscrete(((OutlookDaoFactory) sessionFactory.getDaoFactory()).getUserDao(), pointRow, UserRow.class, sessionFactory);
        processRowForBackCopyDiscrete(((OutlookDaoFactory) sessionFactory.getDaoFactory()).getFolderDao(), pointRow, FolderRow.class, sessionFactory);
        // Message, contact and calendar rows are collected through OutlookBackupCopyUtil into the
        // shared holders. These three calls pass the handler's own getSessionFactory() through a
        // raw cast, while the OneNote call below passes the sessionFactory argument.
        OutlookBackupCopyUtil.processMessageRows(pointRow, (OutlookSessionFactory) getSessionFactory(), holders);
        OutlookBackupCopyUtil.processContactRows(pointRow, (OutlookSessionFactory) getSessionFactory(), holders);
        OutlookBackupCopyUtil.processCalendarRows(pointRow, (OutlookSessionFactory) getSessionFactory(), holders);
        OutlookBackupCopyUtil.processOneNoteRows(pointRow, sessionFactory, holders);
    }

    @Override
    protected void processRow(OutlookSessionFactory<?, ?> sessionFactory, Row row) {
        // Rows are dispatched by class, one DAO per type, and the chain is tested top to bottom,
        // so a row whose class extends a type listed earlier is saved by that earlier branch.
        if (row instanceof UserRow) {
            ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getUserDao().save((UserRow) row);
        } else if (row instanceof FolderRow) {
            ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getFolderDao().save((FolderRow) row);
        } else if (row instanceof MessageRow) {
            ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getMessageDao().save((MessageRow) row);
        } else if (row instanceof MailBodyRow) {
            ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getMailBodyDao().save((MailBodyRow) row);
        } else if (row instanceof MailAttachmentRow) {
            ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getMailAttachmentDao().save((MailAttachmentRow) row);
        } else if (row instanceof RecipientRow) {
            ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getRecipientDao().save((RecipientRow) row);
        } else if (row instanceof ContactRow) {
            ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getContactDao().save((ContactRow) row);
        } else if (row instanceof CalendarRow) {
            ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getCalendarDao().save((CalendarRow) row);
        } else if (row instanceof CalendarAttachmentRow) {
            ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getCalendarAttachmentDao().save((CalendarAttachmentRow) row);
        } else if (row instanceof CalendarBodyRow) {
            ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getCalendarBodyDao().save((CalendarBodyRow) row);
        } else if (row instanceof AttendeeRow) {
            ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getAttendeeDao().save((AttendeeRow) row);
        } else if (row instanceof OneNoteRow) {
            ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getOneNoteDao().save((OneNoteRow) row);
        } else if (row instanceof OneNoteResourceRow) {
            ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getOneNoteResourceDao().save((OneNoteResourceRow) row);
        } else if (row instanceof PointAttributeRow) {
            ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getPointAttributeDao().save((PointAttributeRow) row);
        } else {
            // Any other row class is rejected with CommonException.unsupported, which carries the
            // class name. A null row matches no branch and throws NullPointerException at
            // getClass() instead.
            throw CommonException.unsupported(row.getClass().getName());
        }
    }

    @Override
    protected void processIncremental(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        // Each call handles the incremental blobs of one item kind for the given point. Users and
        // folders have no step here, unlike in prepareCopyData.
        OutlookBackupCopyUtil.processIncrementalMessageRowBlobs(pointRow, sessionFactory);
        OutlookBackupCopyUtil.processIncrementalContactRowBlobs(pointRow, sessionFactory);
        OutlookBackupCopyUtil.processIncrementalCalendarRowBlobs(pointRow, sessionFactory);
        OutlookBackupCopyUtil.processIncrementalOneNoteRowBlobs(pointRow, sessionFactory);
    }

}
