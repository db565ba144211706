/*
 * Moves Outlook rows from one backup point to another while a backup is deleted, then removes
 * duplicates left in the receiving point. move runs one static step per row kind: contacts,
 * calendar events, messages and OneNote first, then folders and users last. Each step calls
 * RetentionUtil.moveItems and then a duplicate cleanup on the target point. The steps are public
 * and static, so they can be called without a handler instance.
 */
package com.company.office365.outlook.handler;

import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractDeleteBackupV2Handler;
import com.company.core.util.RetentionUtil;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;

import java.util.Objects;

public class DeleteBackupV2Handler<S extends OutlookSessionFactory<?, ?>>
        extends AbstractDeleteBackupV2Handler<Void, S> {

    public DeleteBackupV2Handler() {
        // Without director IDs, both values are passed to the parent as null.
        this(null, null);
    }

    public DeleteBackupV2Handler(String directorBackupId, String directorSavePointId) {
        super(directorBackupId, directorSavePointId);
    }

    @Override
    protected void move(S sessionFactory, ObjectRow objectRow, PointRow fromPointRow, PointRow toPointRow) {
        // With no target point there is nowhere to move rows, so the method returns before any
        // step runs.
        if (Objects.isNull(toPointRow)) {
            return;
        }

        processContacts(sessionFactory, fromPointRow, toPointRow);
        processCalendarEvents(sessionFactory, fromPointRow, toPointRow);
        processMessages(sessionFactory, fromPointRow, toPointRow);
        processOneNotes(sessionFactory, fromPointRow, toPointRow);
        processFolders(sessionFactory, fromPointRow, toPointRow);
        processUsers(sessionFactory, fromPointRow, toPointRow);
    }

    public static <S extends OutlookSessionFactory<?, ?>> void processContacts(
            S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        // Contacts, calendar events and messages are cleaned with cleanupDuplicatedOutlookRows.
        // That call takes the DAO and row class but none of the numbers given to moveItems.
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, ContactRow.class, 0, 8);
        RetentionUtil.cleanupDuplicatedOutlookRows(sessionFactory, toPointRow, ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getContactDao(), ContactRow.class);
    }

    public static <S extends OutlookSessionFactory<?, ?>> void processCalendarEvents(
            S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, CalendarRow.class, 0, 8);
        RetentionUtil.cleanupDuplicatedOutlookRows(sessionFactory, toPointRow, ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getCalendarDao(), CalendarRow.class);
    }

    public static <S extends OutlookSessionFactory<?, ?>> void processMessages(
            S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        // Messages pass 20 as the last moveItems argument, where contacts and calendar events pass
        // 8. RetentionUtil receives these values unchanged.
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, MessageRow.class, 0, 20);
        RetentionUtil.cleanupDuplicatedOutlookRows(sessionFactory, toPointRow, ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getMessageDao(), MessageRow.class);
    }

    public static <S extends OutlookSessionFactory<?, ?>> void processOneNotes(
            S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, OneNoteRow.class, 0, 7);
        // The OneNote, folder and user cleanups use cleanupDuplicatedRows. Each one repeats the
        // two numbers given to its moveItems call and adds a third, larger one: 10 here, 9 for
        // folders and 13 for users.
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getOneNoteDao(), OneNoteRow.class, 0, 7, 10);
    }

    public static <S extends OutlookSessionFactory<?, ?>> void processFolders(
            S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, FolderRow.class, 0, 7);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getFolderDao(), FolderRow.class, 0, 7, 9);
    }

    public static <S extends OutlookSessionFactory<?, ?>> void processUsers(
            S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, UserRow.class, 0, 11);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getUserDao(), UserRow.class, 0, 11, 13);
    }

}
