/*
 * Runs an Exchange item search at the recovery point named by the session's source savepoint, and
 * stores the found messages, contacts and calendar events as the OLR result. Each category goes
 * through the same steps. It resolves the requested folder with checkFolder and runs one DAO query
 * per string filter. It merges the rows into a set and stops once the limit is reached. Then it
 * converts each row to protobuf with an id path built by getFullPath. Messages and events also
 * load their recipients or attendees in a single batch for all found rows first.
 */
package com.company.office365.outlook.handler;

import com.company.core.dao.PointDao;
import com.company.core.dao.model.PointRow;
import com.company.core.handler.VoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.office365.outlook.dao.AttendeeDao;
import com.company.office365.outlook.dao.CalendarDao;
import com.company.office365.outlook.dao.ContactDao;
import com.company.office365.outlook.dao.MessageDao;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.RecipientDao;
import com.company.office365.outlook.dao.model.AttendeeRow;
import com.company.office365.outlook.dao.model.CalendarBodyRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailBodyRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.controller.backup.remote.protocol.BackupProtocol;
import com.company.controller.remote.protocol.OlrProtocol;
import com.company.controller.remote.protocol.PrimaryProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class SearchHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {

    /**
     * All three searches append to the same builder, so one response can hold messages, contacts
     * and events together.
     */
    protected void voidHandle() {
        OlrProtocol.ExchangeSearch search = ProtobufUtil.getSearch(getSessionFactory());

        PrimaryProtocol.Status.OlrResults.Builder olrBuilder = PrimaryProtocol.Status.OlrResults.newBuilder()
                .setHelper(StringUtils.uuid());
        searchMessage(olrBuilder, search);
        searchContact(olrBuilder, search);
        searchCalendar(olrBuilder, search);

        getSessionFactory().getStatus().setOlr(olrBuilder);
    }

    private void searchMessage(PrimaryProtocol.Status.OlrResults.Builder olrBuilder, OlrProtocol.ExchangeSearch search) {
        // The folder field is treated as a slash path here; for "/mbx/a/b" with mailbox "mbx", the
        // leading slash is dropped and folder becomes "b".
        String path = CommonUtils.valueOrEmpty(search.getFolder());
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        String folder = null;
        // An empty path, or a path equal to the mailbox name such as "/mbx", leaves folder null,
        // so the search is not limited to a folder.
        if (StringUtils.notEmpty(path) && !Objects.equals(path, search.getMailbox())) {
            folder = path.substring(path.lastIndexOf("/") + 1);
        }
        Set<MessageRow> messageRows = new HashSet<>();
        // The limit is checked only after a whole filter's rows are added, so the set can exceed
        // it; with a limit of 0 the loop stops after the first filter.
        for (OlrProtocol.ExchangeSearch.StringFilter stringFilter : search.getMessagesList()) {
            FolderRow folderRow = folder == null ? null : checkFolder(folder);
            messageRows.addAll(searchMessages(folderRow, stringFilter));
            if (messageRows.size() >= search.getLimit()) {
                break;
            }
        }
        // Returning early skips the recipient query, which would otherwise run with an empty id
        // list.
        if (messageRows.isEmpty()) {
            return;
        }
        RecipientDao recipientDao = getSessionFactory().getDaoFactory().getRecipientDao();
        // Recipients for all found messages are fetched at once and handed to messageToProtobuf,
        // which receives the full list for every message.
        List<RecipientRow> recipientRows = recipientDao.getRows(messageRows.stream().map(MessageRow::getId).collect(Collectors.toList()));

        for (MessageRow messageRow : messageRows) {
            String pathId = getFullPath(messageRow.toVid(), messageRow.getFolderId(), folder);
            OlrProtocol.ExchangeMessage.Builder builder = OutlookUtil.messageToProtobuf(messageRow, recipientRows).setId(pathId);
            olrBuilder.addExchangeMessages(builder.build());
        }
    }

    /**
     * Builds a slash-joined id path from the item up through its parent folders. The walk stops
     * below the folder whose vid equals the given folder, or at a row with no parent. For example,
     * with item "m1" in f3, f3 under f2, f2 under f1 and folder "f2", the path is "f3/m1". With
     * folder null the walk reaches f1 and gives "f1/f2/f3/m1".
     */
    private String getFullPath(String itemVid, String folderId, String folder) {
        FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(folderId);
        List<String> paths = new ArrayList<>();
        paths.add(itemVid);
        // The matching folder itself is never added, so paths are relative to the searched folder;
        // a null vid or null folder keeps the loop going until the root.
        while (folderRow.toVid() == null || folder == null || !folder.equals(folderRow.toVid())) {
            paths.add(folderRow.toVid());
            if (StringUtils.isEmpty(folderRow.getParentId())) {
                break;
            }
            folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(folderRow.getParentId());
        }
        Collections.reverse(paths);
        return String.join("/", paths);
    }

    /**
     * A folder row built from a "fake_" id carries only a type, so it passes the type check while
     * its id stays unset in the filter.
     */
    private List<MessageRow> searchMessages(FolderRow folderRow, OlrProtocol.ExchangeSearch.StringFilter stringFilter) {
        // A folder whose type cannot hold mail, such as CONTACT or CALENDAR, yields no messages
        // without any query.
        if (Objects.nonNull(folderRow) && !Objects.equals(folderRow.getType(), FolderType.MAIL) &&
                !Objects.equals(folderRow.getType(), FolderType.LITIGATION_HOLD) &&
                !Objects.equals(folderRow.getType(), FolderType.PUBLIC_FOLDER) &&
                !Objects.equals(folderRow.getType(), FolderType.IN_PLACE_HOLD) &&
                !Objects.equals(folderRow.getType(), FolderType.IN_PLACE)) {
            return Collections.emptyList();
        }
        MessageDao messageDao = getSessionFactory().getDaoFactory().getMessageDao();
        BackupProtocol.RecoveryPoint savepoint = ProtobufUtil.getSourceSavepoint(getSessionFactory());
        String directorSavepointId = savepoint.getId();
        PointDao pointDao = getSessionFactory().getDaoFactory().getPointDao();
        PointRow pointRow = pointDao.get(directorSavepointId);
        // Results are always bound to the point loaded from the source savepoint, which is loaded
        // again on each call.
        MessageRow messageFilter = new MessageRow();
        messageFilter.setPointId(pointRow.getId());
        if (Objects.nonNull(folderRow)) {
            messageFilter.setFolderId(folderRow.getId());
        }

        // valueOf is case-sensitive and throws IllegalArgumentException for a key that is not an
        // enum constant, such as "Subject".
        KeySearch keySearch = KeySearch.valueOf(stringFilter.getKey());
        switch (keySearch) {
            case to:
            case from:
            case cc:
            // All four keys build the same filter on the address alone; the key itself is not
            // passed on to the DAO.
            case bcc: {
                RecipientRow recipientFilter = new RecipientRow();
                recipientFilter.setAddress(stringFilter.getPattern());
                return messageDao.searchMessages(recipientFilter, messageFilter);
            }
            case body: {
                MailBodyRow bodyFilter = new MailBodyRow();
                bodyFilter.setBody(stringFilter.getPattern());
                return messageDao.searchMessages(bodyFilter, messageFilter);
            }
            case subject: {
                messageFilter.setSubject(stringFilter.getPattern());
                return messageDao.search(messageFilter);
            }
        }
        // Reached by enum keys this method does not handle, such as "email" or "name" in a message
        // filter.
        throw CommonException.build("Unknown key \"%s\"", keySearch.name());
    }

    /**
     * Unlike searchMessage, the raw folder field is passed to checkFolder as a folder id, not
     * parsed as a path.
     */
    private void searchContact(PrimaryProtocol.Status.OlrResults.Builder olrBuilder, OlrProtocol.ExchangeSearch search) {
        Set<ContactRow> contactRows = new HashSet<>();
        for (OlrProtocol.ExchangeSearch.StringFilter stringFilter : search.getContactsList()) {
            FolderRow folderRow = checkFolder(search.getFolder());
            contactRows.addAll(searchContacts(folderRow, stringFilter));
            if (contactRows.size() >= search.getLimit()) {
                break;
            }
        }

        // No early return is needed here; an empty set simply adds no contacts and issues no
        // further queries.
        for (ContactRow contactRow : contactRows) {
            String pathId = getFullPath(contactRow.toVid(), contactRow.getFolderId(), search.getFolder());
            OlrProtocol.ExchangeContact.Builder builder = OutlookUtil.contactToProtobuf(contactRow).setId(pathId);
            olrBuilder.addExchangeContacts(builder.build());
        }
    }

    /**
     * Only "email" and "name" are handled; the type check lets CONTACT folders through along with
     * the hold, archive and public folder types.
     */
    private List<ContactRow> searchContacts(FolderRow folderRow, OlrProtocol.ExchangeSearch.StringFilter stringFilter) {
        if (Objects.nonNull(folderRow) && !Objects.equals(folderRow.getType(), FolderType.CONTACT) &&
                !Objects.equals(folderRow.getType(), FolderType.LITIGATION_HOLD) &&
                !Objects.equals(folderRow.getType(), FolderType.PUBLIC_FOLDER) &&
                !Objects.equals(folderRow.getType(), FolderType.IN_PLACE_HOLD) &&
                !Objects.equals(folderRow.getType(), FolderType.IN_PLACE)) {
            return Collections.emptyList();
        }
        ContactDao contactDao = getSessionFactory().getDaoFactory().getContactDao();
        BackupProtocol.RecoveryPoint savepoint = ProtobufUtil.getSourceSavepoint(getSessionFactory());
        String directorSavepointId = savepoint.getId();
        PointDao pointDao = getSessionFactory().getDaoFactory().getPointDao();
        PointRow pointRow = pointDao.get(directorSavepointId);
        ContactRow contactFilter = new ContactRow();
        contactFilter.setPointId(pointRow.getId());
        if (Objects.nonNull(folderRow)) {
            contactFilter.setFolderId(folderRow.getId());
        }

        KeySearch keySearch = KeySearch.valueOf(stringFilter.getKey());
        switch (keySearch) {
            case email: {
                contactFilter.setEmailAddress(stringFilter.getPattern());
                return contactDao.searchEmail(contactFilter);
            }
            case name: {
                contactFilter.setDisplayName(stringFilter.getPattern());
                return contactDao.searchName(contactFilter);
            }
        }
        throw CommonException.build("Unknown key \"%s\"", keySearch.name());
    }

    /**
     * Accepted keys are "email", "body" and "subject"; "email" matches attendee addresses.
     */
    private void searchCalendar(PrimaryProtocol.Status.OlrResults.Builder olrBuilder, OlrProtocol.ExchangeSearch search) {
        Set<CalendarRow> calendarRows = new HashSet<>();
        for (OlrProtocol.ExchangeSearch.StringFilter stringFilter : search.getEventsList()) {
            FolderRow folderRow = checkFolder(search.getFolder());
            calendarRows.addAll(searchCalendars(folderRow, stringFilter));
            if (calendarRows.size() >= search.getLimit()) {
                break;
            }
        }
        if (calendarRows.isEmpty()) {
            return;
        }
        AttendeeDao attendeeDao = getSessionFactory().getDaoFactory().getAttendeeDao();
        // Attendees for all found events are fetched in one query and passed whole to
        // calendarToProtobuf for each event.
        List<AttendeeRow> attendeeRows = attendeeDao.getRows(calendarRows.stream().map(CalendarRow::getId).collect(Collectors.toList()));

        for (CalendarRow calendarRow : calendarRows) {
            String pathId = getFullPath(calendarRow.toVid(), calendarRow.getFolderId(), search.getFolder());
            PointRow pointRow = getSessionFactory().getDaoFactory().getPointDao().get(calendarRow.getPointId());
            FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(calendarRow.getFolderId());
            OlrProtocol.ExchangeScheduleItem.Builder builder = OutlookUtil.calendarToProtobuf(calendarRow, null, attendeeRows, folderRow).setId(pathId);
            olrBuilder.addExchangeEvents(builder.build());
        }
    }

    /**
     * Same structure as searchMessages, but CALENDAR takes the place of MAIL in the accepted
     * folder types.
     */
    private List<CalendarRow> searchCalendars(FolderRow folderRow, OlrProtocol.ExchangeSearch.StringFilter stringFilter) {
        if (Objects.nonNull(folderRow) && !Objects.equals(folderRow.getType(), FolderType.CALENDAR) &&
                !Objects.equals(folderRow.getType(), FolderType.LITIGATION_HOLD) &&
                !Objects.equals(folderRow.getType(), FolderType.PUBLIC_FOLDER) &&
                !Objects.equals(folderRow.getType(), FolderType.IN_PLACE_HOLD) &&
                !Objects.equals(folderRow.getType(), FolderType.IN_PLACE)) {
            return Collections.emptyList();
        }
        CalendarDao calendarDao = getSessionFactory().getDaoFactory().getCalendarDao();
        BackupProtocol.RecoveryPoint savepoint = ProtobufUtil.getSourceSavepoint(getSessionFactory());
        String directorSavepointId = savepoint.getId();
        PointDao pointDao = getSessionFactory().getDaoFactory().getPointDao();
        PointRow pointRow = pointDao.get(directorSavepointId);
        CalendarRow calendarFilter = new CalendarRow();
        calendarFilter.setPointId(pointRow.getId());
        if (Objects.nonNull(folderRow)) {
            calendarFilter.setFolderId(folderRow.getId());
        }

        KeySearch keySearch = KeySearch.valueOf(stringFilter.getKey());
        switch (keySearch) {
            case email: {
                AttendeeRow attendeeFilter = new AttendeeRow();
                attendeeFilter.setAddress(stringFilter.getPattern());
                return calendarDao.searchCalendars(attendeeFilter, calendarFilter);
            }
            case body: {
                CalendarBodyRow bodyFilter = new CalendarBodyRow();
                bodyFilter.setBody(stringFilter.getPattern());
                return calendarDao.searchCalendars(bodyFilter, calendarFilter);
            }
            case subject: {
                calendarFilter.setSubject(stringFilter.getPattern());
                return calendarDao.search(calendarFilter);
            }
        }
        throw CommonException.build("Unknown key \"%s\"", keySearch.name());
    }

    /**
     * Returns null for the root id "fake_root_folder_id", which callers treat as no folder
     * restriction.
     */
    private FolderRow checkFolder(String folderId) {
        if (Objects.equals("fake_root_folder_id", folderId)) {
            return null;
        }
        // The vid is validated as a FolderRow vid before its id part is extracted.
        RowUtils.validVid(FolderRow.class, folderId);
        folderId = RowUtils.getVidId(folderId);
        // Ids starting with "fake_" are not looked up; a row carrying only the type from
        // OutlookUtil.getFolderType is returned instead.
        if (folderId.startsWith("fake_")) {
            FolderType folderType = OutlookUtil.getFolderType(folderId);
            FolderRow folderRow = new FolderRow();
            folderRow.setType(folderType);
            return folderRow;
        }
        FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(folderId);
        // A real id that matches no stored folder fails the whole search rather than widening it.
        if (Objects.isNull(folderRow)) {
            throw CommonException.build("Incorrect folder id \"%s\"", folderId);
        }
        return folderRow;
    }

    /**
     * Constants are lowercase because they are matched by name against the filter key; each search
     * method handles only its own subset.
     */
    enum KeySearch {
        subject,
        email,
        name,
        to,
        from,
        cc,
        bcc,
        body
    }
}
