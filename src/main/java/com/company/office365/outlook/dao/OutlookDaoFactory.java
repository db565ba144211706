/*
 * Hands out the Outlook DAOs. Each of the thirteen getters pairs a DAO interface with its
 * implementation class, obtains that implementation through the inherited getInstance, and returns
 * it under the interface type. The class is a Spring prototype-scoped component, so every
 * injection or lookup of the factory from the container yields a fresh factory object. Callers
 * pick a DAO by getter rather than naming implementation classes.
 */
package com.company.office365.outlook.dao;

import com.company.core.dao.DaoFactory;
import com.company.core.data.SessionFactory;
import com.company.office365.outlook.dao.impl.AttendeeDaoImpl;
import com.company.office365.outlook.dao.impl.CalendarAttachmentDaoImpl;
import com.company.office365.outlook.dao.impl.CalendarBodyDaoImpl;
import com.company.office365.outlook.dao.impl.CalendarDaoImpl;
import com.company.office365.outlook.dao.impl.ContactDaoImpl;
import com.company.office365.outlook.dao.impl.FolderDaoImpl;
import com.company.office365.outlook.dao.impl.MailAttachmentDaoImpl;
import com.company.office365.outlook.dao.impl.MailBodyDaoImpl;
import com.company.office365.outlook.dao.impl.MessageDaoImpl;
import com.company.office365.outlook.dao.impl.OneNoteDaoImpl;
import com.company.office365.outlook.dao.impl.OneNoteResourceDaoImpl;
import com.company.office365.outlook.dao.impl.RecipientDaoImpl;
import com.company.office365.outlook.dao.impl.UserDaoImpl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class OutlookDaoFactory extends DaoFactory<SessionFactory<?, ?>> {

    /**
     * To add a DAO, write the interface and its implementation, then add a getter here in the same
     * pattern; the implementation class must implement the returned interface.
     */
    public MailBodyDao getMailBodyDao() {
        return getInstance(MailBodyDaoImpl.class);
    }

    public CalendarBodyDao getCalendarBodyDao() {
        return getInstance(CalendarBodyDaoImpl.class);
    }

    public FolderDao getFolderDao() {
        return getInstance(FolderDaoImpl.class);
    }

    /**
     * The UserDao handed out here looks rows up by id in the session factory's cache first and
     * queries ms_user only when no cached row is found.
     */
    public UserDao getUserDao() {
        return getInstance(UserDaoImpl.class);
    }

    public MessageDao getMessageDao() {
        return getInstance(MessageDaoImpl.class);
    }

    public CalendarDao getCalendarDao() {
        return getInstance(CalendarDaoImpl.class);
    }

    public ContactDao getContactDao() {
        return getInstance(ContactDaoImpl.class);
    }

    public RecipientDao getRecipientDao() {
        return getInstance(RecipientDaoImpl.class);
    }

    public AttendeeDao getAttendeeDao() {
        return getInstance(AttendeeDaoImpl.class);
    }

    public MailAttachmentDao getMailAttachmentDao() {
        return getInstance(MailAttachmentDaoImpl.class);
    }

    public CalendarAttachmentDao getCalendarAttachmentDao() {
        return getInstance(CalendarAttachmentDaoImpl.class);
    }

    public OneNoteDao getOneNoteDao() {
        return getInstance(OneNoteDaoImpl.class);
    }

    public OneNoteResourceDao getOneNoteResourceDao() {
        return getInstance(OneNoteResourceDaoImpl.class);
    }
}
