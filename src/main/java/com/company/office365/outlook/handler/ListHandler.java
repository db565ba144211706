/*
 * Answers a listing request for one folder of a backed-up mailbox at a given restore point, and
 * writes the result into the session status instead of returning it. voidHandle reads the
 * savepoint and the requested folder path, then sends OneNote entries to listOneNotes, the mailbox
 * root to an empty result and any other folder to getResult. getResult resolves the folder through
 * getFolderRow and turns it into a query filter with getFolderFilter. By folder type it then calls
 * loadMail, loadContact or loadCalendar, or all three for hold and public folder types. Each
 * loader restricts items to the folder and to the point plus all its parent points, pages them by
 * offset and limit, and reports a total that counts folders as well as items.
 */
package com.company.office365.outlook.handler;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.OneNoteType;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.VoidHandler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.AttendeeRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint;
import com.company.controller.remote.protocol.JavaProtocol.Office365Info;
import com.company.controller.remote.protocol.JavaProtocol.Office365Info.GroupInfo;
import com.company.controller.remote.protocol.OlrProtocol;
import com.company.controller.remote.protocol.OlrProtocol.ExchangeMessage;
import com.company.controller.remote.protocol.PrimaryProtocol.Status.JavaResponse;
import com.company.controller.remote.protocol.PrimaryProtocol.Status.OlrResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import static com.company.core.util.ProtobufUtil.getExchangeList;
import static com.company.core.util.ProtobufUtil.getSourceSavepoint;
import static com.company.office365.outlook.util.OutlookUtil.calendarToProtobuf;
import static com.company.office365.outlook.util.OutlookUtil.contactToProtobuf;
import static com.company.office365.outlook.util.OutlookUtil.messageToProtobuf;
import static com.company.product.dao.data.Condition.create;
import static com.company.product.row.Row.NULL_VALUE;
import static com.company.product.util.CommonUtils.valueOrEmpty;
import static com.company.product.util.RowUtils.getVidId;
import static com.company.product.util.RowUtils.getVidPrefix;
import static com.company.product.util.RowUtils.isVid;
import static com.company.product.util.StringUtils.notEmpty;

/**
 * Handler for Office365. Load list.
 */
public class ListHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {

    /**
     * The savepoint row is read once here and passed to every loader, which widens it to the point
     * and all its parent points. The outcome is set on the session status: the Java response in
     * the OneNote branches, the OLR results otherwise.
     */
    protected void voidHandle() {
        final RecoveryPoint savepoint = getSourceSavepoint(getSessionFactory());
        final String directorSavepointId = savepoint.getId();
        // get savepoint
        final PointRow pointRow = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getPointDao().get(directorSavepointId);

        // Input parameters
        final OlrProtocol.ExchangeList exchangeList = getExchangeList(getSessionFactory());
        // Limit and start pass unchanged to each item query as page size and offset.
        final long limit = exchangeList.getLimit();
        final long start = exchangeList.getStart();
        String path = valueOrEmpty(exchangeList.getFolder());
        // The leading slash is dropped so the mailbox comparison and the last-segment split below
        // see the same form, e.g. "/mbx/Inbox" becomes "mbx/Inbox".
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        String folder = null;
        // Only the last path segment names the folder: "mbx/A/B" gives "B". An empty path, or one
        // equal to the mailbox name, leaves folder null, which selects the root branch further
        // down.
        if (notEmpty(path) && !Objects.equals(path, exchangeList.getMailbox())) {
            folder = path.substring(path.lastIndexOf("/") + 1);
        }

        // The folder segment is split into a prefix and an id; the prefix picks the OneNote
        // branches and the id is the key for the OneNote row lookup.
        final String id = getVidId(folder);
        final String prefix = getVidPrefix(folder);
        // applications entry id
        if (Objects.equals("OutlookFolders", prefix) && id.startsWith("fake_one_notes_folder_id")) {
            // The top OneNote entry has no parent, so notebooks are listed with a null parent id.
            listOneNotes((OutlookSessionFactory<?, ?>) getSessionFactory(), pointRow, null, OneNoteType.NOTEBOOKS);
            return;
        }
        // applications entry not at the root id
        if (Objects.equals("Office365OneNotes", prefix)) {
            // get OneNote row from parent folder id
            final OneNoteRow oneNoteRow = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getOneNoteDao().get(id);
            // Listing goes one level down: the stored row's type is mapped to the type of its
            // children, and the row's own id becomes the parent id.
            listOneNotes((OutlookSessionFactory<?, ?>) getSessionFactory(), pointRow, oneNoteRow.getId(), OutlookUtil.getChildOneNoteType(oneNoteRow.getType()));
            return;
        }

        // The mailbox root holds no items of its own, only the folders that OPEN answers.
        if (Objects.isNull(folder)) {
            ((OutlookSessionFactory<?, ?>) getSessionFactory()).getStatus().setOlr(OlrResults.newBuilder().setHelper(StringUtils.uuid()));
            return;
        }
        // default behavior
        final OlrResults.Builder builder = getResult((OutlookSessionFactory<?, ?>) getSessionFactory(), pointRow, folder, start, limit);
        ((OutlookSessionFactory<?, ?>) getSessionFactory())
                .getStatus()
                .setOlr(builder);
    }

    /**
     * List OneNote. Creates an empty Office 365 group info response.
     *
     * @param sessionFactory current session factory
     * @param pointRow       current point row
     * @param parentId       parent id
     * @param type           OneNote type of the child items
     */
    public static void listOneNotes(final OutlookSessionFactory<?, ?> sessionFactory, final PointRow pointRow,
                                    final String parentId, final OneNoteType type) {
        // The response carries an Office365 info holding an empty group info, and it is set as the
        // Java response rather than as OLR results.
        final JavaResponse.Builder javaResponse = JavaResponse
                .newBuilder()
                .setOffice365(Office365Info
                        .newBuilder()
                        .setGroupInfo(GroupInfo.newBuilder()));
        sessionFactory.getStatus().setJava(javaResponse);
    }

    /**
     * Create result from Office 365 service. Find for folder, mailbox or other supported object.
     *
     * @param sessionFactory session factory
     * @param pointRow       current point
     * @param path           path
     * @param offset         offset
     * @param limit          limit
     * @return result builder
     */
    public static OlrResults.Builder getResult(final OutlookSessionFactory<?, ?> sessionFactory, final PointRow pointRow,
                                               final String path, final long offset, final long limit) {
        // The source row supplies the type that picks the loader, while the derived filter is what
        // every loader queries with.
        final FolderRow filter = getFolderRow(sessionFactory, path);
        final FolderRow folderFilter = getFolderFilter(sessionFactory, filter, pointRow);

        // load backups data
        switch (filter.getType()) {
            case MAIL:
                return loadMail(sessionFactory, folderFilter, pointRow, offset, limit);
            case CONTACT:
            // Contact groups are listed by the contact loader as well.
            case CONTACT_GROUP:
                return loadContact(sessionFactory, folderFilter, pointRow, offset, limit);
            case CALENDAR:
                return loadCalendar(sessionFactory, folderFilter, pointRow, offset, limit);
            case IN_PLACE:
            case IN_PLACE_HOLD:
            case PUBLIC_FOLDER:
            case LITIGATION_HOLD:
                // Folders are counted once here so the combined total can remove the extra copies
                // that each of the three loaders adds to its own total.
                final long folderCount = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getFolderDao().getRecursiveCount(folderFilter);
                final OlrResults.Builder mailBuilder = loadMail(sessionFactory, folderFilter, pointRow, offset, limit);
                final OlrResults.Builder contactBuilder = loadContact(sessionFactory, folderFilter, pointRow, offset, limit);
                final OlrResults.Builder calendarBuilder = loadCalendar(sessionFactory, folderFilter, pointRow, offset, limit);
                // The three lists are merged as they are, each paged on its own, so one call can
                // return up to three times limit items. Total example: 4 folders with 10 messages,
                // 5 contacts and 2 events give loader totals 14, 9 and 6; 29 - 12 + 4 = 21, the 4
                // folders once plus 17 items.
                return OlrResults
                        .newBuilder()
                        .addAllExchangeMessages(mailBuilder
                                .getExchangeMessagesList())
                        .addAllExchangeContacts(contactBuilder
                                .getExchangeContactsList())
                        .addAllExchangeEvents(calendarBuilder
                                .getExchangeEventsList())
                        .setTotal(LongStream.of(mailBuilder.getTotal(), contactBuilder.getTotal(), calendarBuilder.getTotal()).sum() - folderCount * 3 + folderCount)
                        .setHelper(StringUtils.uuid());
            default:
                // Any other folder type ends the request with an unsupported error.
                throw CommonException.unsupported(folderFilter.getType());
        }
    }

    /**
     * Build folder filter for the given folder and current point.
     *
     * @param sessionFactory current session factory
     * @param filter         source folder row
     * @param pointRow       point
     * @return folder filter
     */
    private static FolderRow getFolderFilter(final OutlookSessionFactory<?, ?> sessionFactory, final FolderRow filter,
                                             final PointRow pointRow) {
        // A new row is built, so the source row is left unchanged. Column 7 gets the point and all
        // its parent points, as the item filters also do.
        final FolderRow folderFilter = new FolderRow();
        folderFilter.setUserId(filter.getUserId());
        folderFilter.setReadOnly(filter.isReadOnly());
        // Column 0 of the source row goes into column 6; each item loader copies column 6 into its
        // own filter, so the same value links folders and items.
        folderFilter.setColumnValue(6, filter.getColumnValue(0));

        // Column 9 gets a condition built from Status.DELETE; the item filters set the same kind
        // of condition on their own columns.
        folderFilter.setColumnValue(9, create(Status.DELETE));
        // Column 4 gets a list of two type ids, contact groups plus the source type, so folders of
        // either type match; for a CONTACT_GROUP source the list holds the same id twice.
        folderFilter.setColumnValue(4, Stream.of(FolderType.CONTACT_GROUP.getId(), filter.getType().getId()).collect(Collectors.toList()));
        // get all parent points
        folderFilter.setColumnValue(7, ((OutlookDaoFactory) sessionFactory.getDaoFactory())
                .getPointDao()
                .getAllParentIds(pointRow.getId()));
        return folderFilter;
    }


    /**
     * Get folder row for base id. Fake ids produce a synthetic row, other ids are read from database.
     *
     * @param folderId id
     * @return folder row
     */
    public static FolderRow getFolderRow(final OutlookSessionFactory<?, ?> sessionFactory, final String folderId) {
        // A virtual id is first checked to belong to FolderRow, then reduced to its bare id; a
        // bare id passes through unchanged.
        String currentFolderId = folderId;
        if (isVid(currentFolderId)) {
            RowUtils.validVid(FolderRow.class, currentFolderId);
            currentFolderId = getVidId(currentFolderId);
        }
        // Ids starting with "fake_" are not read from the database: a synthetic row is built with
        // its type derived from the id and column 0 set to NULL_VALUE, which getFolderFilter later
        // copies into the filter.
        if (currentFolderId.startsWith("fake_")) {
            final FolderRow folderRow = new FolderRow();
            folderRow.setType(OutlookUtil.getFolderType(currentFolderId));
            folderRow.setColumnValue(0, NULL_VALUE);
            // Text after the first "|" becomes the user id, e.g. "fake_a|u1" gives "u1"; without a
            // "|" the user id stays unset.
            if (currentFolderId.contains("|")) {
                folderRow.setUserId(currentFolderId.substring(currentFolderId.indexOf("|") + 1));
            }
            return folderRow;
        }
        // run() answers the mailbox root itself, so folderId is never null here.
        return ((OutlookDaoFactory) sessionFactory.getDaoFactory())
                .getFolderDao()
                .get(currentFolderId);
    }


    /**
     * Load mail messages and add folders
     *
     * @param sessionFactory session factory
     * @param folderFilter   filter for root folder
     * @param pointRow       row for current layer
     * @param offset         offset
     * @param limit          limit
     * @return result. Mail and folders
     */
    private static OlrResults.Builder loadMail(final OutlookSessionFactory<?, ?> sessionFactory, final FolderRow folderFilter,
                                               final PointRow pointRow, final long offset, final long limit) {
        // Column 3 gets the value from column 6 of the folder filter, column 22 the Status.DELETE
        // condition and column 20 the point with all its parent points, matching the folder
        // filter.
        final MessageRow messageFilter = new MessageRow();
        messageFilter.setColumnValue(3, folderFilter.getColumnValue(6));
        messageFilter.setColumnValue(22, create(Status.DELETE));
        messageFilter.setColumnValue(20, ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getPointDao().getAllParentIds(pointRow.getId()));
        // Only one page is loaded, at most limit rows from offset; the total below is counted
        // separately over all matches.
        final List<MessageRow> messageRows = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getMessageDao()
                .getRecursive(messageFilter, DaoCriteria
                        .newBuilder()
                        .setOffset(offset)
                        .setLimit(limit));
        final List<String> messageIds = messageRows.stream()
                .map(MessageRow::getId)
                .collect(Collectors.toList());
        // Recipients for the whole page come from one call, and the full list is passed to every
        // conversion instead of querying once per message.
        final List<RecipientRow> recipientRows = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getRecipientDao().getRows(messageIds);
        final List<ExchangeMessage> messages = new ArrayList<>(messageRows.size());
        for (final MessageRow messageRow : messageRows) {
            final ExchangeMessage.Builder builder = messageToProtobuf(messageRow, recipientRows);
            messages.add(builder.build());
        }
        // The total adds all matching folders to all matching messages, so it can be larger than
        // the number of messages returned.
        return OlrResults
                .newBuilder()
                // add all folders and all messages
                .setTotal(((OutlookDaoFactory) sessionFactory.getDaoFactory()).getFolderDao().getRecursiveCount(folderFilter)
                        + ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getMessageDao().getRecursiveCount(messageFilter))
                .addAllExchangeMessages(messages)
                .setHelper(StringUtils.uuid());
    }

    /**
     * Load contact.
     *
     * @param sessionFactory session factory
     * @param folderFilter   root folder for current point
     * @param pointRow       current point
     * @param offset         offset
     * @param limit          limit
     * @return result builder for contact and contact folders
     */
    private static OlrResults.Builder loadContact(final OutlookSessionFactory<?, ?> sessionFactory, final FolderRow folderFilter, final PointRow pointRow,
                                                  final long offset, final long limit) {
        // Column 7 gets the folder value from column 6 of the folder filter, column 15 the
        // Status.DELETE condition and column 8 the point with its parent points.
        final ContactRow contactFilter = new ContactRow();
        contactFilter.setColumnValue(7, folderFilter.getColumnValue(6));
        contactFilter.setColumnValue(15, create(Status.DELETE));
        contactFilter.setColumnValue(8, ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getPointDao().getAllParentIds(pointRow.getId()));
        // Paging works as in loadMail, while the count below covers all matching contacts.
        final List<ContactRow> contactRows = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getContactDao()
                .getRecursive(contactFilter, DaoCriteria
                        .newBuilder()
                        .setOffset(offset)
                        .setLimit(limit));
        // Contacts need no second lookup; each row is converted on its own, and the total again
        // adds all matching folders.
        return OlrResults
                .newBuilder()
                // add all folders and all contacts
                .setTotal(((OutlookDaoFactory) sessionFactory.getDaoFactory()).getFolderDao().getRecursiveCount(folderFilter)
                        + ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getContactDao().getRecursiveCount(contactFilter))
                .addAllExchangeContacts(contactRows
                        .stream()
                        .map(n -> contactToProtobuf(n).build())
                        .collect(Collectors.toList()))
                .setHelper(StringUtils.uuid());
    }

    /**
     * Load calendar. Find for attendee rows.
     *
     * @param sessionFactory session factory
     * @param folderFilter   root folder for current point
     * @param pointRow       current point
     * @param offset         offset
     * @param limit          limit
     * @return result builder for calendar and calendar folders
     */
    private static OlrResults.Builder loadCalendar(final OutlookSessionFactory<?, ?> sessionFactory, final FolderRow folderFilter,
                                                   final PointRow pointRow, final long offset, final long limit) {
        // Column 3 gets the folder value from column 6 of the folder filter, column 20 the
        // Status.DELETE condition and column 8 the point with its parent points.
        final CalendarRow calendarFilter = new CalendarRow();
        calendarFilter.setColumnValue(3, folderFilter.getColumnValue(6));
        calendarFilter.setColumnValue(20, create(Status.DELETE));
        calendarFilter.setColumnValue(8, ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getPointDao().getAllParentIds(pointRow.getId()));
        final List<CalendarRow> calendarRows = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getCalendarDao()
                .getRecursive(calendarFilter, DaoCriteria
                        .newBuilder()
                        .setOffset(offset)
                        .setLimit(limit));
        // Attendees for the whole page are fetched in one call using the ids of the loaded events
        // only.
        final List<String> calendarIds = calendarRows.stream().map(CalendarRow::getId).collect(Collectors.toList());
        final List<AttendeeRow> attendeeRows = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getAttendeeDao().getRows(calendarIds);
        // Each event is converted with the full attendee list and the folder filter; the total
        // adds all matching folders to all matching events.
        return OlrResults
                .newBuilder()
                // add all folders and all calendars
                .setTotal(((OutlookDaoFactory) sessionFactory.getDaoFactory()).getFolderDao().getRecursiveCount(folderFilter)
                        + ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getCalendarDao().getRecursiveCount(calendarFilter))
                .addAllExchangeEvents(calendarRows
                        .stream()
                        .map(n -> calendarToProtobuf(n, null, attendeeRows, folderFilter).build())
                        .collect(Collectors.toList()))
                .setHelper(StringUtils.uuid());
    }
}
