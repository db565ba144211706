/*
 * Runs the backup step for an Outlook session by handing it to one of two child handlers, one for
 * the Graph API and one for EWS, and offers static helpers that callers can use with the same
 * OutlookSessionFactory. Most helpers read the per-category DetailedInfo counters held by that
 * factory. Two of them log those counters, each category gated by a Boolean value cached in the
 * session, and a private one sums their saved counts. cleanupRootFolders finds folder rows stored
 * under the parent points and saves them under the given point with status DELETE.
 * createPointAttributes stores two item-count attributes on a point: one built from the session
 * counters and one counted from stored rows.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.dao.Dao;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.handler.backup.msgraph.MGBackupHandler;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The handler's own work is choosing which backup handler runs. The static methods take the
 * session factory as an argument and keep no state in this class.
 */
public class CommonBackupHandler extends AbstractVoidHandler<OutlookSessionFactory<?, ?>> {

    @Override
    protected void voidHandle() {
        // The choice comes from OutlookUtil and is logged before delegation, so the log line names
        // the API the selected child handler is built for.
        boolean useMsGraphApiOnly = OutlookUtil.needToBackupWithMsGraphApiOnly(getSessionFactory());
        getSessionFactory().info("Backup will be executed via {} API", useMsGraphApiOnly ? "MS Graph" : "EWS");

        if (useMsGraphApiOnly) {
            // Exactly one of the two child handlers is passed to handleChild on each call.
            handleChild(new MGBackupHandler());
        } else {
            handleChild(new BackupHandler());
        }
    }

    /**
     * Logs only discovered counts, two lines per category, and only for categories whose cached
     * session value is true. For example, if the value under 8 is true and the counters hold 3 and
     * 120, it logs "Discovered 3 message folders." and "Discovered 120 messages.". Each cached
     * value is cast to Boolean and unboxed, so it must be present and must be a Boolean.
     */
    public static void logSizeInfo(OutlookSessionFactory<?, ?> sessionFactory) {
        if ((Boolean) sessionFactory.peekCachedValue(8)) {
            sessionFactory.info("Discovered {} message folders.",
                    sessionFactory.getDetailedMailFolders().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} messages.",
                    sessionFactory.getDetailedMessages().getDiscoveredCount().get());
        }
        if ((Boolean) sessionFactory.peekCachedValue(32)) {
            sessionFactory.info("Discovered {} contact folders.",
                    sessionFactory.getDetailedContactFolders().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} contacts.",
                    sessionFactory.getDetailedContacts().getDiscoveredCount().get());
        }
        if ((Boolean) sessionFactory.peekCachedValue(16)) {
            sessionFactory.info("Discovered {} calendar folders.",
                    sessionFactory.getDetailedCalendarFolders().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} calendars.",
                    sessionFactory.getDetailedCalendars().getDiscoveredCount().get());
        }
        if ((Boolean) sessionFactory.peekCachedValue(128)) {
            sessionFactory.info("Discovered {} notebooks.",
                    sessionFactory.getDetailedNotebooks().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} sections.",
                    sessionFactory.getDetailedSections().getDiscoveredCount().get());
        }
        if ((Boolean) sessionFactory.peekCachedValue(64)) {
            sessionFactory.info("Discovered {} In-Place archive folders.",
                    sessionFactory.getDetailedInPlaceFolders().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} In-Place archive items.",
                    sessionFactory.getDetailedInPlaceItems().getDiscoveredCount().get());
        }
        if ((Boolean) sessionFactory.peekCachedValue(256)) {
            sessionFactory.info("Discovered {} In-Place hold folders.",
                    sessionFactory.getDetailedInPlaceHoldFolders().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} In-Place hold items.",
                    sessionFactory.getDetailedInPlaceHoldItems().getDiscoveredCount().get());
        }
        if ((Boolean) sessionFactory.peekCachedValue(16384)) {
            sessionFactory.info("Discovered {} PublicFolders folders.",
                    sessionFactory.getDetailedPublicFolderFolders().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} PublicFolders items.",
                    sessionFactory.getDetailedPublicFolderItems().getDiscoveredCount().get());
        }
        if ((Boolean) sessionFactory.peekCachedValue(1024)) {
            sessionFactory.info("Discovered {} Litigation hold folders.",
                    sessionFactory.getDetailedLitigationHoldFolders().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} Litigation hold items.",
                    sessionFactory.getDetailedLitigationHoldItems().getDiscoveredCount().get());
        }
    }

    /**
     * Marks root folders of the given types found in the parent points as deleted in the given point.
     */
    public static void cleanupRootFolders(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, List<FolderType> folderTypesToCleanup) {
        // The parent ids of the point scope both folder queries below. The given point's own id is
        // used only when the found rows are reassigned to it at the end.
        List<String> allParentPointIds = sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());
        // Nothing to clean up without parent points
        if (allParentPointIds.isEmpty()) {
            // Returning here writes nothing, so a point without parents gets no DELETE rows.
            return;
        }
        // Create select criteria for FolderRow
        FolderRow folderFilter = new FolderRow();
        // The first query filters on three values: column 6 must be null, column 7 must be one of
        // the parent point ids, and column 4 must be one of the ids of the requested folder types.
        folderFilter.setColumnValue(6, Row.NULL_VALUE);
        folderFilter.setColumnValue(7, allParentPointIds);
        // The query built next selects only column 0, filters on columns 7, 6 and 4, and groups by
        // column 3. It therefore returns plain column-0 values mapped to String rather than whole
        // rows.
        folderFilter.setColumnValue(4, folderTypesToCleanup.stream().map(FolderType::getId).collect(Collectors.toList()));
        // Collect root folder ids
        List<String> parentFolderIds = sessionFactory.getDaoFactory().getSystemDao().queryList(
                RowUtils.createSelect(folderFilter,
                        DaoCriteria.newBuilder()
                                .setMaxColumns(RowUtils.buildColumns(FolderRow.class, 0))
                                .setFilterColumns(RowUtils.buildColumns(FolderRow.class, 7, 6, 4))
                                .setGroupColumns(RowUtils.buildColumns(FolderRow.class, 3))
                                .setOrderColumns(RowUtils.buildColumns(FolderRow.class))
                                .build()),
                RowUtils.mapSqlParameters(folderFilter), String.class);
        // Placeholder id so the id filter is never empty
        if (parentFolderIds.isEmpty()) {
            // The placeholder is added in place, so the list returned by queryList must accept
            // additions.
            parentFolderIds.add("fake_root_folder_id");
        }
        // Load the root folder rows
        folderFilter.setColumnValue(0, parentFolderIds);
        // Column 0 now holds the ids from the first query. Only column 0 is declared as a filter
        // column here, so the values still set on columns 6, 7 and 4 are not among this query's
        // filter columns.
        List<FolderRow> parentFolderRows = sessionFactory.getDaoFactory().getFolderDao().getRows(folderFilter,
                DaoCriteria.newBuilder().setFilterColumns(RowUtils.buildColumns(FolderRow.class, 0)).build());
        // Skip folder rows already with status DELETE
        parentFolderRows.removeIf(folder -> Objects.equals(Status.DELETE, folder.getStatus()));
        // Update rows status for deletion
        for (FolderRow folderRow : parentFolderRows) {
            // Each loaded row gets a new id, is assigned to the current point and is marked
            // DELETE. The rows saved below therefore carry this point's id and the DELETE status
            // instead of the parent point they were read from.
            folderRow.generateId(sessionFactory);
            folderRow.setPointId(pointRow.getId());
            folderRow.setStatus(Status.DELETE);
        }
        // All changed rows go to save in one call; if every row was filtered out, the list passed
        // is empty.
        sessionFactory.getDaoFactory().getFolderDao().save(parentFolderRows);
    }

    /**
     * Works like logSizeInfo but writes one line per counter through logDetails, showing
     * discovered, processed and saved figures. It also adds an attachment counter per category,
     * plus pages and resources when the value cached under 128 is true.
     */
    public static void logBackupDetails(OutlookSessionFactory<?, ?> sessionFactory) {
        if ((Boolean) sessionFactory.peekCachedValue(8)) {
            logDetails(sessionFactory, "Message folders", sessionFactory.getDetailedMailFolders());
            logDetails(sessionFactory, "Message items", sessionFactory.getDetailedMessages());
            logDetails(sessionFactory, "Message attachments", sessionFactory.getDetailedMessageAttachments());
        }
        if ((Boolean) sessionFactory.peekCachedValue(32)) {
            logDetails(sessionFactory, "Contact folders", sessionFactory.getDetailedContactFolders());
            logDetails(sessionFactory, "Contact items", sessionFactory.getDetailedContacts());
            logDetails(sessionFactory, "Contact attachments", sessionFactory.getDetailedContactAttachments());
        }
        if ((Boolean) sessionFactory.peekCachedValue(16)) {
            logDetails(sessionFactory, "Calendar folders", sessionFactory.getDetailedCalendarFolders());
            logDetails(sessionFactory, "Calendar items", sessionFactory.getDetailedCalendars());
            logDetails(sessionFactory, "Calendar attachments", sessionFactory.getDetailedCalendarAttachments());
        }
        if ((Boolean) sessionFactory.peekCachedValue(128)) {
            logDetails(sessionFactory, "Notebooks", sessionFactory.getDetailedNotebooks());
            logDetails(sessionFactory, "Sections", sessionFactory.getDetailedSections());
            logDetails(sessionFactory, "Pages", sessionFactory.getDetailedPages());
            logDetails(sessionFactory, "Resources", sessionFactory.getDetailedResources());
        }
        if ((Boolean) sessionFactory.peekCachedValue(64)) {
            logDetails(sessionFactory, "In-Place archive folders", sessionFactory.getDetailedInPlaceFolders());
            logDetails(sessionFactory, "In-Place archive items", sessionFactory.getDetailedInPlaceItems());
            logDetails(sessionFactory, "In-Place archive attachments", sessionFactory.getDetailedInPlaceAttachments());
        }
        if ((Boolean) sessionFactory.peekCachedValue(256)) {
            logDetails(sessionFactory, "In-Place hold folders", sessionFactory.getDetailedInPlaceHoldFolders());
            logDetails(sessionFactory, "In-Place hold items", sessionFactory.getDetailedInPlaceHoldItems());
            logDetails(sessionFactory, "In-Place hold attachments", sessionFactory.getDetailedInPlaceHoldAttachments());
        }
        if ((Boolean) sessionFactory.peekCachedValue(16384)) {
            logDetails(sessionFactory, "PublicFolder folders", sessionFactory.getDetailedPublicFolderFolders());
            logDetails(sessionFactory, "PublicFolder items", sessionFactory.getDetailedPublicFolderItems());
            logDetails(sessionFactory, "PublicFolder attachments", sessionFactory.getDetailedPublicFolderAttachments());
        }
        if ((Boolean) sessionFactory.peekCachedValue(1024)) {
            logDetails(sessionFactory, "Litigation hold folders", sessionFactory.getDetailedLitigationHoldFolders());
            logDetails(sessionFactory, "Litigation hold items", sessionFactory.getDetailedLitigationHoldItems());
            logDetails(sessionFactory, "Litigation hold attachments", sessionFactory.getDetailedLitigationHoldAttachments());
        }
    }

    /**
     * Formats a single line. For example, the name "Message items" with counters 10, 9 and 8 gives
     * "Message items discovered: 10, processed: 9, saved: 8".
     */
    private static void logDetails(OutlookSessionFactory<?, ?> sessionFactory, String name, DetailedInfo detailedInfo) {
        sessionFactory.info("{} discovered: {}, processed: {}, saved: {}", name,
                detailedInfo.getDiscoveredCount().get(),
                detailedInfo.getProcessedCount().get(),
                detailedInfo.getSavedCount().get());
    }

    /**
     * Writes two long attributes for the point: ITEM_COUNT from the session's saved counters and
     * ITEM_COUNT_FULL from a count of stored rows. Each attribute is passed to save right after it
     * is built, so the first save happens before the second count starts.
     */
    public static void createPointAttributes(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        long savedItemsCount = getSavedItemsCount(sessionFactory);
        PointAttributeRow itemsAttribute = RepositoryUtil.createLongPointAttribute(sessionFactory, pointRow, AttributeCode.ITEM_COUNT, savedItemsCount);
        sessionFactory.getDaoFactory().getPointAttributeDao().save(itemsAttribute);

        // Unlike the first figure, this one comes from database queries, not from the session
        // counters.
        long existedItemsCount = getAllItemsCount(sessionFactory, pointRow);
        PointAttributeRow itemsFullAttribute = RepositoryUtil.createLongPointAttribute(sessionFactory, pointRow, AttributeCode.ITEM_COUNT_FULL, existedItemsCount);
        sessionFactory.getDaoFactory().getPointAttributeDao().save(itemsFullAttribute);
    }

    /**
     * Sums the saved counters of 25 DetailedInfo objects. When the request flags have bit 0x800
     * set, SessionUtil.acquireItemsCount is first called on each of the same 25 objects, so that
     * step runs before any saved count is read.
     */
    private static long getSavedItemsCount(OutlookSessionFactory<?, ?> sessionFactory) {
        // The masked value can only be 0 or 0x800. Objects.equals compares it boxed against the
        // Integer 0, so the block runs only when the bit is set.
        if (!Objects.equals(0, ProtobufUtil.getRequestFlags(sessionFactory) & 0x800)) {
            SessionUtil.acquireItemsCount(sessionFactory.getDetailedMailFolders());
            SessionUtil.acquireItemsCount(sessionFactory.getDetailedMessages());
            SessionUtil.acquireItemsCount(sessionFactory.getDetailedMessageAttachments());

            SessionUtil.acquireItemsCount(sessionFactory.getDetailedContactFolders());
            SessionUtil.acquireItemsCount(sessionFactory.getDetailedContacts());
            SessionUtil.acquireItemsCount(sessionFactory.getDetailedContactAttachments());

            SessionUtil.acquireItemsCount(sessionFactory.getDetailedCalendarFolders());
            SessionUtil.acquireItemsCount(sessionFactory.getDetailedCalendars());
            SessionUtil.acquireItemsCount(sessionFactory.getDetailedCalendarAttachments());

            SessionUtil.acquireItemsCount(sessionFactory.getDetailedNotebooks());
            SessionUtil.acquireItemsCount(sessionFactory.getDetailedSections());
            SessionUtil.acquireItemsCount(sessionFactory.getDetailedPages());
            SessionUtil.acquireItemsCount(sessionFactory.getDetailedResources());

            SessionUtil.acquireItemsCount(sessionFactory.getDetailedLitigationHoldFolders());
            SessionUtil.acquireItemsCount(sessionFactory.getDetailedLitigationHoldItems());
            SessionUtil.acquireItemsCount(sessionFactory.getDetailedLitigationHoldAttachments());

            SessionUtil.acquireItemsCount(sessionFactory.getDetailedPublicFolderFolders());
            SessionUtil.acquireItemsCount(sessionFactory.getDetailedPublicFolderItems());
            SessionUtil.acquireItemsCount(sessionFactory.getDetailedPublicFolderAttachments());

            SessionUtil.acquireItemsCount(sessionFactory.getDetailedInPlaceFolders());
            SessionUtil.acquireItemsCount(sessionFactory.getDetailedInPlaceItems());
            SessionUtil.acquireItemsCount(sessionFactory.getDetailedInPlaceAttachments());

            SessionUtil.acquireItemsCount(sessionFactory.getDetailedInPlaceHoldFolders());
            SessionUtil.acquireItemsCount(sessionFactory.getDetailedInPlaceHoldItems());
            SessionUtil.acquireItemsCount(sessionFactory.getDetailedInPlaceHoldAttachments());
        }

        // Worked example: if 2 mail folders, 40 messages and 5 message attachments were saved and
        // every other counter is 0, the method returns 47. The running total is a long, so the
        // int-sized flags above do not limit it.
        long count = 0;
        count += sessionFactory.getDetailedMailFolders().getSavedCount().get();
        count += sessionFactory.getDetailedMessages().getSavedCount().get();
        count += sessionFactory.getDetailedMessageAttachments().getSavedCount().get();

        count += sessionFactory.getDetailedContactFolders().getSavedCount().get();
        count += sessionFactory.getDetailedContacts().getSavedCount().get();
        count += sessionFactory.getDetailedContactAttachments().getSavedCount().get();

        count += sessionFactory.getDetailedCalendarFolders().getSavedCount().get();
        count += sessionFactory.getDetailedCalendars().getSavedCount().get();
        count += sessionFactory.getDetailedCalendarAttachments().getSavedCount().get();

        count += sessionFactory.getDetailedNotebooks().getSavedCount().get();
        count += sessionFactory.getDetailedSections().getSavedCount().get();
        count += sessionFactory.getDetailedPages().getSavedCount().get();
        count += sessionFactory.getDetailedResources().getSavedCount().get();

        count += sessionFactory.getDetailedLitigationHoldFolders().getSavedCount().get();
        count += sessionFactory.getDetailedLitigationHoldItems().getSavedCount().get();
        count += sessionFactory.getDetailedLitigationHoldAttachments().getSavedCount().get();

        count += sessionFactory.getDetailedPublicFolderFolders().getSavedCount().get();
        count += sessionFactory.getDetailedPublicFolderItems().getSavedCount().get();
        count += sessionFactory.getDetailedPublicFolderAttachments().getSavedCount().get();

        count += sessionFactory.getDetailedInPlaceFolders().getSavedCount().get();
        count += sessionFactory.getDetailedInPlaceItems().getSavedCount().get();
        count += sessionFactory.getDetailedInPlaceAttachments().getSavedCount().get();

        count += sessionFactory.getDetailedInPlaceHoldFolders().getSavedCount().get();
        count += sessionFactory.getDetailedInPlaceHoldItems().getSavedCount().get();
        count += sessionFactory.getDetailedInPlaceHoldAttachments().getSavedCount().get();
        // Every counter read here also went through acquireItemsCount above when the flag was set,
        // because the two lists name the same objects.
        return count;
    }

    /**
     * Counts stored rows rather than session counters. It counts folders for each non-deleted
     * user, then messages, message attachments, calendar events, event attachments and contacts,
     * each scoped by the same list of parent point ids.
     */
    private static long getAllItemsCount(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        List<String> allPointIds = sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());
        long count = 0;
        // Users come from a recursive lookup on the point itself with no extra criteria, while the
        // row filters below use the parent id list.
        List<UserRow> userRows = sessionFactory.getDaoFactory().getUserDao().getRecursiveFull(pointRow, Dao.EMPTY_CRITERIA);
        for (UserRow userRow : userRows) {
            // Skip deleted users
            if (Objects.equals(Status.DELETE, userRow.getStatus())) {
                // A user with status DELETE adds nothing from this loop, even if folder rows for
                // that user are still stored.
                continue;
            }
            // A fresh filter row is built for each user, so no column value carries over between
            // users. It combines a Condition on Status.DELETE in column 9, the parent ids in
            // column 7 and the user id. For example, two live users with 4 and 6 matching folders
            // add 10.
            FolderRow folderFilter = new FolderRow();
            folderFilter.setColumnValue(9, Condition.create(Status.DELETE));
            folderFilter.setColumnValue(7, allPointIds);
            folderFilter.setUserId(userRow.getId());
            long countAllAliveFolders = sessionFactory.getDaoFactory().getFolderDao().getRecursiveCount(folderFilter);
            count += countAllAliveFolders;
        }

        // Messages, events and contacts are counted once across all users rather than per user.
        // Each uses the same two-part filter on its own column numbers: 22 and 20 here, 20 and 8
        // for events, 15 and 8 for contacts.
        MessageRow messageFilter = new MessageRow();
        messageFilter.setColumnValue(22, Condition.create(Status.DELETE));
        messageFilter.setColumnValue(20, allPointIds);
        long countAllAliveMessages = sessionFactory.getDaoFactory().getMessageDao().getRecursiveCount(messageFilter);
        count += countAllAliveMessages;
        // The attachment DAOs take the id list directly instead of a filter row, so no status
        // condition is passed for attachments.
        long countMessageAttachments = sessionFactory.getDaoFactory().getMailAttachmentDao().getRecursiveCount(allPointIds);
        count += countMessageAttachments;

        CalendarRow calendarFilter = new CalendarRow();
        calendarFilter.setColumnValue(20, Condition.create(Status.DELETE));
        calendarFilter.setColumnValue(8, allPointIds);
        long countAllAliveEvents = sessionFactory.getDaoFactory().getCalendarDao().getRecursiveCount(calendarFilter);
        count += countAllAliveEvents;
        // Same pattern as message attachments: only the parent id list is passed.
        long countEventAttachments = sessionFactory.getDaoFactory().getCalendarAttachmentDao().getRecursiveCount(allPointIds);
        count += countEventAttachments;

        ContactRow contactFilter = new ContactRow();
        contactFilter.setColumnValue(15, Condition.create(Status.DELETE));
        contactFilter.setColumnValue(8, allPointIds);
        long countAllAliveContacts = sessionFactory.getDaoFactory().getContactDao().getRecursiveCount(contactFilter);
        count += countAllAliveContacts;

        // The total is the sum of all six counts, each added as soon as it is read.
        return count;
    }
}
