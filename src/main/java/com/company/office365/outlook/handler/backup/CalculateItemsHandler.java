/*
 * Estimates a user's mailbox for backup and returns a byte total, while adding discovered folder
 * and item counts to the session factory's counters. doHandle reads one cached flag per data kind
 * and, for each set flag, calls a scanner. The Graph scanners walk paged folder lists through the
 * gate factory, recurse into child folders and add each folder's content count. The EWS scanner
 * pages folders by offset and retries failed requests. The OneNote scanner can clear its own flag
 * and add a warning when the service reports too many OneNotes.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.data.OneNoteType;
import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractHandler;
import com.company.core.util.RestUtil;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.gate.model.item.OneNote;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.util.ByteUtils;
import com.company.product.util.CommonUtils;
import com.company.product.util.ConverterUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;

/**
 * Runs as a handler whose Long result is the summed size of every enabled data kind; it uses a
 * session factory for gates, cached flags, counters and logging.
 */
public class CalculateItemsHandler extends AbstractHandler<Long, OutlookSessionFactory<?,?>> {

    /**
     * The mailbox owner; its external id is the users/{id} segment of each Graph path, and the
     * whole row is passed when EWS services are created.
     */
    private UserRow userRow;

    public CalculateItemsHandler(UserRow userRow) {
        this.userRow = userRow;
    }

    @Override
    protected Long doHandle() {
        // The flags are read in a fixed order: OneNote first, then mail, contacts, calendars and
        // the four EWS folder kinds. Each block adds its scanner's result to totalSize.
        getSessionFactory().info("Run calculate mailbox size!");

        long totalSize = 0;
        // cached flags select which kinds of items are included in the calculation
        if ((Boolean) getSessionFactory().peekCachedValue(128)) {
            // With an external id of u1 the OneNote base path is "users/u1"; calculateOneNote
            // appends the "onenote" segment and the path for its type.
            long oneNoteSize = calculateOneNoteSize(String.join("/", "users", userRow.getExternalId()));
            getSessionFactory().info("Total one-notes size: \"{}\"", ConverterUtils.formatExtendedSize(oneNoteSize));
            totalSize += oneNoteSize;
        }
        if ((Boolean) getSessionFactory().peekCachedValue(8)) {
            // Only the top-level call passes true, so the sticky-note folder is scanned once and
            // not again for every child folder.
            long totalMailSize = calcMailFolderSize(String.join("/", "users", userRow.getExternalId(), "mailFolders"), true);
            getSessionFactory().info("Total mail size: {}", ConverterUtils.formatExtendedSize(totalMailSize));
            totalSize += totalMailSize;
        }

        if ((Boolean) getSessionFactory().peekCachedValue(32)) {
            // Only the top-level call passes true, so the root contacts folder is counted once.
            long totalContactSize = calcContactFolderSize(String.join("/", "users", userRow.getExternalId(), "contactFolders"), true);
            getSessionFactory().info("Total contact size: {}", ConverterUtils.formatExtendedSize(totalContactSize));
            totalSize += totalContactSize;
        }
        if ((Boolean) getSessionFactory().peekCachedValue(16)) {
            long totalCalendarSize = calcCalendarFolderSize(String.join("/", "users", userRow.getExternalId(), "calendars"));
            getSessionFactory().info("Total calendar size: {}", ConverterUtils.formatExtendedSize(totalCalendarSize));
            totalSize += totalCalendarSize;
        }
        if ((Boolean) getSessionFactory().peekCachedValue(64)) {
            // Each EWS kind pairs the id of its well-known root folder with its own folder and
            // item counters, so the totals of the four kinds stay apart.
            long totalEwsFolderSize = calcEwsFolderSize(FolderId.getFolderIdFromWellKnownFolderName(EwsUtil.getWellKnownNameByFolderType(FolderType.IN_PLACE)),
                    getSessionFactory().getDetailedInPlaceFolders(),
                    getSessionFactory().getDetailedInPlaceItems());
            getSessionFactory().info("Total In-Place size: {}", ConverterUtils.formatExtendedSize(totalEwsFolderSize));
            totalSize += totalEwsFolderSize;
        }
        if ((Boolean) getSessionFactory().peekCachedValue(256)) {
            long totalEwsFolderSize = calcEwsFolderSize(FolderId.getFolderIdFromWellKnownFolderName(EwsUtil.getWellKnownNameByFolderType(FolderType.IN_PLACE_HOLD)),
                    getSessionFactory().getDetailedInPlaceHoldFolders(),
                    getSessionFactory().getDetailedInPlaceHoldItems());
            getSessionFactory().info("Total In-Place hold size: {}", ConverterUtils.formatExtendedSize(totalEwsFolderSize));
            totalSize += totalEwsFolderSize;
        }
        if ((Boolean) getSessionFactory().peekCachedValue(16384)) {
            long totalEwsFolderSize = calcEwsFolderSize(FolderId.getFolderIdFromWellKnownFolderName(EwsUtil.getWellKnownNameByFolderType(FolderType.PUBLIC_FOLDER)),
                    getSessionFactory().getDetailedPublicFolderFolders(),
                    getSessionFactory().getDetailedPublicFolderItems());
            getSessionFactory().info("Total PublicFolder size: {}", ConverterUtils.formatExtendedSize(totalEwsFolderSize));
            totalSize += totalEwsFolderSize;
        }
        if ((Boolean) getSessionFactory().peekCachedValue(1024)) {
            long totalEwsFolderSize = calcEwsFolderSize(FolderId.getFolderIdFromWellKnownFolderName(EwsUtil.getWellKnownNameByFolderType(FolderType.LITIGATION_HOLD)),
                    getSessionFactory().getDetailedLitigationHoldFolders(),
                    getSessionFactory().getDetailedLitigationHoldItems());
            getSessionFactory().info("Total Litigation hold size: {}", ConverterUtils.formatExtendedSize(totalEwsFolderSize));
            totalSize += totalEwsFolderSize;
        }
        // Unset flags add nothing, so with every flag off the result is 0.
        return totalSize;
    }

    /**
     * Pages through the folders under path, adds the kept folders to the mail-folder counter and
     * each folder's content count to the message counter, and descends into folders that report
     * children.
     */
    private long calcMailFolderSize(String path, boolean scanStickyNoteFolder) {
        long totalSize = 0;

        // Child paths are always built from the root mailFolders path plus the folder id, whatever
        // path this call was given.
        String basePath = String.join("/", "users", userRow.getExternalId(), "mailFolders");

        // Asks for pages of 1000 folders and expands item counts so each folder carries its
        // content count.
        GateCriteria criteria = Office365Util.createCriteriaV1(path, 1000)
                .setParam("$expand", OutlookUtil.getExpandItemCount());

        IteratorGate<Folder> iteratorGate = (IteratorGate) getSessionFactory().getGateFactory()
                .getFolderGate()
                .bind(criteria);

        while (iteratorGate.hasNext()) {
            getSessionFactory().isAborted();
            List<Folder> folders = iteratorGate.next();
            // Folders rejected by allowBackupFolder are dropped before counting, so they add
            // nothing and their children are never visited.
            folders = folders.stream().filter(OutlookUtil::allowBackupFolder).collect(Collectors.toList());
            getSessionFactory().getDetailedMailFolders().getDiscoveredCount().addAndGet(folders.size());

            for (Folder folder : folders) {
                // A null child count is read as 0, so such folders are not descended. For folder
                // F1 the recursive path is ".../mailFolders/F1/childFolders", and false stops the
                // sticky-note scan from repeating.
                if (CommonUtils.valueOrDefault(folder.getChildCount(), 0L) > 0)
                    totalSize += calcMailFolderSize(String.join("/", basePath, folder.getId(), "childFolders"), false);
                // Adds the folder's own content count, whether or not it had children.
                getSessionFactory().getDetailedMessages().getDiscoveredCount().addAndGet(folder.getPidTagContentCount());
            }
        }

        // Sticky notes are reached through the fixed "notes" folder: its child folders are walked
        // first, then its messages are sized.
        if (scanStickyNoteFolder) {
            totalSize += calcMailFolderSize(String.join("/", basePath, "notes", "childFolders"), false);
            totalSize += calcMessageSize(String.join("/", basePath, "notes", "messages"));
        }

        return totalSize;
    }

    /**
     * Pages through the messages under path and sums the size of each one kept by
     * allowBackupMessage after converting it to a MessageRow.
     */
    private long calcMessageSize(String path) {

        long totalSize = 0;
        // Only id and subject are selected besides the expanded size data; the Prefer header is
        // built with the value 999.
        GateCriteria criteria = Office365Util.createCriteriaV1(path)
                .setParam("$expand", OutlookUtil.getExpandItemSize())
                .setParam("$select", "id,subject")
                .setHeader("Prefer", OutlookUtil.getPreferHeaders(999));

        // Holds the URL of the page being read, for the debug log; it moves to the next link after
        // each page.
        String url = criteria.getUri();
        IteratorGate<Message> iteratorGate = (IteratorGate) getSessionFactory().getGateFactory()
                .getMessageGate()
                .bind(criteria);

        while (iteratorGate.hasNext()) {
            getSessionFactory().isAborted();
            List<Message> messages = iteratorGate.next();
            messages = messages.stream().filter(OutlookUtil::allowBackupMessage).collect(Collectors.toList());
            getSessionFactory().getDetailedMessages().getDiscoveredCount().addAndGet(messages.size());

            getSessionFactory().debug("Received by url: \"{}\"", url);
            url = iteratorGate.getNextLink();
            totalSize += messages
                    .stream()
                    .mapToLong(message -> {
                        // Caches the message's single-value extended properties under its id, with
                        // an empty list when they are null, so later steps can look them up by id.
                        getSessionFactory().putCachedValue(message.getId(),
                                CommonUtils.valueOrDefault(message.getSingleValueExtendedProperties(), Collections::emptyList));
                        // The conversion service turns the Graph message into a MessageRow, and
                        // its size is the value summed for that message.
                        MessageRow messageRow = ApplicationContextProvider.getConversionService().convert(message, MessageRow.class);
                        return messageRow.getSize();
                    }).sum();
        }
        return totalSize;
    }

    /**
     * Counts contact folders and contacts; recursion passes false so the root contacts folder is
     * read only by the first call.
     */
    private long calcContactFolderSize(String path, boolean includeRootContacts) {
        long totalSize = 0;

        String basePath = String.join("/", "users", userRow.getExternalId(), "contactFolders");
        if (includeRootContacts) {
            // The root contacts folder is fetched with a single get rather than paged, with item
            // counts expanded, so its contacts are counted too.
            Folder folder = getSessionFactory().getGateFactory()
                    .getFolderGate()
                    .get(Office365Util.createCriteriaV1(String.join("/", basePath, "contacts"))
                            .setParam("$expand", OutlookUtil.getExpandItemCount()));
            // No folder returned means nothing is added for the root contacts.
            if (folder != null) {
                getSessionFactory().getDetailedContacts().getDiscoveredCount().addAndGet(folder.getPidTagContentCount());
            }
        }
        // Pages of 1000 folders; the same allowBackupFolder filter applies as for mail.
        GateCriteria criteria = Office365Util.createCriteriaV1(path, 1000)
                .setParam("$expand", OutlookUtil.getExpandItemCount());

        IteratorGate<Folder> iteratorGate = (IteratorGate) getSessionFactory()
                .getGateFactory().getFolderGate().bind(criteria);

        while (iteratorGate.hasNext()) {
            List<Folder> folders = iteratorGate.next();
            folders = folders.stream().filter(OutlookUtil::allowBackupFolder).collect(Collectors.toList());
            getSessionFactory().getDetailedContactFolders().getDiscoveredCount().addAndGet(folders.size());

            for (Folder folder : folders) {
                // Descends only when the child count is above 0, with null read as 0, building the
                // child path from the root contactFolders path.
                if (CommonUtils.valueOrDefault(folder.getChildCount(), 0L) > 0)
                    totalSize += calcContactFolderSize(String.join("/", basePath, folder.getId(), "childFolders"), false);
                getSessionFactory().getDetailedContacts().getDiscoveredCount().addAndGet(folder.getPidTagContentCount());
            }
        }

        return totalSize;
    }

    /**
     * Counts calendars and their items from a single paged listing; this walk has no recursion
     * into child folders.
     */
    private long calcCalendarFolderSize(String path) {
        long totalSize = 0;
        // Calendars are read through the beta criteria, unlike the v1 criteria used for mail and
        // contacts.
        GateCriteria criteria = Office365Util.createCriteriaBeta(path, 1000)
                .setParam("$expand", OutlookUtil.getExpandItemCount());

        IteratorGate<Folder> iteratorGate = (IteratorGate) getSessionFactory().getGateFactory().getFolderGate().bind(criteria);


        while (iteratorGate.hasNext()) {
            List<Folder> folders = iteratorGate.next();
            folders = folders.stream().filter(OutlookUtil::allowBackupFolder).collect(Collectors.toList());
            getSessionFactory().getDetailedCalendarFolders().getDiscoveredCount().addAndGet(folders.size());

            for (Folder folder : folders) {
                // A calendar is skipped only when canEdit is explicitly false; a null value counts
                // as true, so the calendar is still counted.
                if (!CommonUtils.valueOrDefault(folder.getCanEdit(), Boolean.TRUE)) continue;
                getSessionFactory().getDetailedCalendars().getDiscoveredCount().addAndGet(folder.getPidTagContentCount());
            }
        }

        return totalSize;
    }

    /**
     * Sizes notebooks, then sections. The flag is read again before each step, so a
     * too-many-OneNotes failure on notebooks also skips sections.
     */
    private long calculateOneNoteSize(String basePath) {
        long notebooksSize = 0;
        if ((Boolean) getSessionFactory().peekCachedValue(128)) {
            try {
                notebooksSize = calculateOneNote(basePath, OneNoteType.NOTEBOOKS);
            } catch (CommonException ex) {
                if (OutlookUtil.isTooManyOneNotesException(ex)) {
                    getSessionFactory().info("Skip calculate OneNote notebooks");
                    // Clearing the flag stops the sections step here and any later reader of this
                    // flag. The warning tells the user that OneNote was skipped.
                    getSessionFactory().putCachedValue(128, false);
                    getSessionFactory().addWarning(NotificationService.ID.error329);
                } else {
                    // Any other CommonException ends the whole calculation.
                    throw ex;
                }
            }
        }
        long sectionsSize = 0;
        if ((Boolean) getSessionFactory().peekCachedValue(128)) {
            try {
                sectionsSize = calculateOneNote(basePath, OneNoteType.SECTIONS);
            } catch (CommonException ex) {
                if (OutlookUtil.isTooManyOneNotesException(ex)) {
                    getSessionFactory().info("Skip calculate OneNote sections");
                    getSessionFactory().putCachedValue(128, false);
                    getSessionFactory().addWarning(NotificationService.ID.error329);
                } else {
                    throw ex;
                }
            }
        }
        // pages are not calculated
        long pagesSize = 0;
        return notebooksSize + sectionsSize + pagesSize;
    }

    private long calculateOneNote(String basePath, OneNoteType type) {
        // Requests pages of 100 OneNote entries of the given type under the onenote path.
        GateCriteria oneNoteCriteria = Office365Util.createCriteriaV1(String.join("/", basePath, "onenote", OutlookUtil.getOneNotePath(type)), 100);
        long totalSize = 0;
        IteratorGate<OneNote> oneNoteIteratorGate = (IteratorGate) getSessionFactory().getGateFactory().getOneNoteGate().bind(oneNoteCriteria);

        while (oneNoteIteratorGate.hasNext()) {
            List<OneNote> oneNotes = oneNoteIteratorGate.next();

            // Adds the page size to the counter that OutlookUtil picks for this OneNote type.
            OutlookUtil.getOneNoteDetailedInfo(getSessionFactory(), type).getDiscoveredCount().addAndGet(oneNotes.size());
            // Each entry's size is the length of the byte array ByteUtils.bytes returns for it,
            // summed per page.
            totalSize += oneNotes.stream().map(ByteUtils::bytes).mapToLong(n -> n.length).sum();
        }
        return totalSize;
    }

    /**
     * Walks the EWS folders under folderId and adds matching folders and their total item counts
     * to the two counters given. The loop ends only by returning after the last page or by
     * throwing.
     */
    private long calcEwsFolderSize(FolderId folderId, DetailedInfo detailedInfoFolders, DetailedInfo detailedInfoItems) {
        long totalSize = 0;
        // The view asks for 100 folders per request, starting at offset 0. It lives outside the
        // retry loop, so its offset survives failed attempts.
        FolderView folderView = new FolderView(100, 0);
        int attempts = 0;
        while (true) {
            getSessionFactory().isAborted();
            try {
                // Every attempt opens a new service, closed by try-with-resources even when a
                // request fails.
                try (ExchangeService service = EwsUtil.getEwsService(getSessionFactory(), userRow)) {
                    // The timeout is chosen from the retry count, so later attempts can wait
                    // longer.
                    service.setTimeout(RestUtil.getTimeoutByAttempt(attempts));
                    FindFoldersResults results;
                    do {
                        // Each request starts at the view's current offset, which the loop below
                        // moves forward one step per folder returned.
                        results = service.findFolders(folderId, folderView);
                        for (microsoft.exchange.webservices.data.core.service.folder.Folder msFolder : results.getFolders()) {
                            // Folders without a display name are skipped before any filter. A
                            // skipped folder moves the offset too, as the next page starts after it.
                            if (StringUtils.isEmpty(msFolder.getDisplayName())) {
                                folderView.setOffset(folderView.getOffset() + 1);
                                continue;
                            }
                            // Folder filters depend on the root being scanned: under the In-Place
                            // root only folders of class IPF.Note are kept, under In-Place hold
                            // only DiscoveryHolds, and under litigation hold only Purges.
                            if (Objects.equals(folderId.getFolderName(), EwsUtil.getWellKnownNameByFolderType(FolderType.IN_PLACE))
                                    && !Objects.equals(msFolder.getFolderClass(), "IPF.Note")) {
                                folderView.setOffset(folderView.getOffset() + 1);
                                continue;
                            }
                            if (Objects.equals(folderId.getFolderName(), EwsUtil.getWellKnownNameByFolderType(FolderType.IN_PLACE_HOLD))
                                    && !Objects.equals(msFolder.getDisplayName(), "DiscoveryHolds")) {
                                folderView.setOffset(folderView.getOffset() + 1);
                                continue;
                            }
                            if (Objects.equals(folderId.getFolderName(), EwsUtil.getWellKnownNameByFolderType(FolderType.LITIGATION_HOLD))
                                    && !Objects.equals(msFolder.getDisplayName(), "Purges")) {
                                folderView.setOffset(folderView.getOffset() + 1);
                                continue;
                            }

                            detailedInfoFolders.getDiscoveredCount().incrementAndGet();

                            if (msFolder.getChildFolderCount() > 0) {
                                // A child walk gets its own view starting at 0 but adds to the
                                // same counters, so nested folders are counted into this kind's
                                // totals.
                                calcEwsFolderSize(msFolder.getId(), detailedInfoFolders, detailedInfoItems);
                            }
                            // Adds the folder's total item count from EWS to the item counter.
                            detailedInfoItems.getDiscoveredCount().addAndGet(msFolder.getTotalCount());
                            // The offset advances once per folder, so a retry resumes after the
                            // folders already counted instead of counting them again.
                            folderView.setOffset(folderView.getOffset() + 1);
                        }
                    } while (results.isMoreAvailable());
                }
                // Reached once no more results are available for the current view.
                return totalSize;
            } catch (Exception ex) {
                // The last failure is cached under "EWS_EXCEPTION" before any retry or rethrow.
                getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                EwsUtil.throwIfEwsDisabled(ex);
                if (ex instanceof ServiceResponseException) {
                    ServiceError errorCode = ((ServiceResponseException) ex).getErrorCode();
                    switch (errorCode) {
                        // A missing folder ends the walk with an item-not-found error naming the
                        // folder's unique id or, when that is null, its well-known name.
                        case ErrorFolderNotFound: {
                            throw CommonException.newBuilder()
                                    .setMessage("%s. Folder \"%s\"", ex.getMessage(), CommonUtils.valueOrDefault(folderId.getUniqueId(), () -> folderId.getFolderName().name()))
                                    .setId(PrimaryProtocolExtender.ErrorCode.ITEM_NOT_FOUND.getCode())
                                    .build();
                        }
                        default:
                            getSessionFactory().warn("Received error code {}", errorCode);
                    }
                }
                // Service errors are retried without limit. attempts++ compares the old value, so
                // failures 1 to 21 retry in place; on failure 22 attempts resets to 0 and the
                // offset moves past one folder before the cycle starts again.
                if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                    if (attempts++ > 20) {
                        attempts = 0;
                        folderView.setOffset(folderView.getOffset() + 1);
                    } else {
                        CommonException.ignore(ex);
                        getSessionFactory().info("Endless repetition to discover EWS folder. {}", ex.getMessage());
                    }
                    // Waits before the next attempt for a time chosen from the updated attempt
                    // count.
                    ThreadUtils.sleep(EwsUtil.getEwsTimeoutByAttempt(attempts));
                } else if (attempts++ > 20 || !EwsUtil.isRepeatableError(ex)) {
                    throw CommonException.build(ex, "Failed to discover EWS folder");
                } else {
                    getSessionFactory().info("Retry attempt to discover EWS folder {}", attempts);
                }
            }
        }
    }
}
