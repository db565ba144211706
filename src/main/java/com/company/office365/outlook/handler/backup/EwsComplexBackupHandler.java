/*
 * Backs up one user's mailbox folders, messages, calendar items and contacts over Exchange Web
 * Services into the current backup point. voidHandle walks each root folder tree on the calling
 * thread and syncs item changes per folder. Deletions go straight to the item saver queue; other
 * changes go through the shared static loader, which fetches full properties in batches and then
 * queues the result. Item saver threads write rows and blobs and pass wrappers on to per-type
 * attachment saver queues, whose threads fetch attachment content. On incremental points, rows
 * from parent points are reused, marked as modified or copied as deletions.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.BulkProcess;
import com.company.core.handler.VoidHandler;
import com.company.core.process.AbstractProcess;
import com.company.core.process.ProcessHolder;
import com.company.core.process.ProcessProps;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.BackupUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RestUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.service.EwsService;
import com.company.office365.outlook.util.CalendarWrapper;
import com.company.office365.outlook.util.ContactWrapper;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.MessageWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.IndexDefinition;
import com.company.product.util.ByteUtils;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.controller.data.ExtendedInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.service.ServiceResult;
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.core.enumeration.sync.ChangeType;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.response.ServiceResponse;
import microsoft.exchange.webservices.data.core.response.ServiceResponseCollection;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.item.Contact;
import microsoft.exchange.webservices.data.core.service.item.ContactGroup;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.item.PostItem;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.misc.MapiTypeConverter;
import microsoft.exchange.webservices.data.misc.OutParam;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.ItemChange;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

/**
 * Each instance works for one point and one user. The constructor fixes the point, the member used
 * to open EWS connections, the user whose rows are written and the root folders. voidHandle fills
 * parentPointIds before any scanning starts. The saver threads started in voidHandle share the
 * four queues, while the pending holders list is touched only by the thread that runs voidHandle.
 */
public class EwsComplexBackupHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {

    /**
     * Static, so one loader with at most four workers serves every handler instance. Each queued
     * Holder carries its own session factory, member row and item saver queue, so each result
     * finds its way back to the handler that queued it. Packs of up to 500 pending loads reach
     * worker, and polling waits five seconds (Constants.MILLIS_IN_SECOND * 5).
     */
    private static final AbstractProcess<Holder, Item> LOADER_PROCESS = new AbstractProcess<Holder, Item>(ApplicationContextProvider.getDefaultLogger(),
            "EWSItemLoader",
            ProcessProps.create(Integer.MAX_VALUE)
                    .setPollTimeoutMillis(Constants.MILLIS_IN_SECOND * 5L)
                    .setMaxPackSize(500)
                    .setOverloadThreshold(1)
                    .setMaxWorkerCount(4)
    ) {
        @Override
        protected void worker(List<ProcessHolder<Holder, Item>> processHolders) {
            // A pack can mix holders from several handlers, so it is split by session factory id.
            // Each group then shares one ExchangeService, built from the first holder's session
            // factory and member row and closed once the group's responses are handled.
            Collection<List<ProcessHolder<Holder, Item>>> groupedProcessHolders = processHolders.stream()
                    .collect(Collectors.groupingBy(n -> n.getHolder().getSessionFactory().getId()))
                    .values();

            for (List<ProcessHolder<Holder, Item>> holders : groupedProcessHolders) {
                Holder holder = holders.stream().findFirst().get().getHolder();

                try (ExchangeService exchangeService = EwsUtil.getEwsService(holder.getSessionFactory(), holder.getMemberRow())) {
                    exchangeService.setTimeout(RestUtil.getTimeoutByAttempt(5));

                    long start = DatetimeUtils.nowMillis();
                    // One batched call loads PROPERTY_SET for every item in the group. Responses
                    // are read back by position, so the i-th response belongs to holders.get(i),
                    // and the list order must not change between building the request and reading
                    // it.
                    ServiceResponseCollection<ServiceResponse> responses = exchangeService.loadPropertiesForItems(holders.stream()
                            .map(n -> n.getHolder().getItemChange())
                            .map(ItemChange::getItem)
                            .collect(Collectors.toList()), PROPERTY_SET);
                    holder.getSessionFactory().dElapsed(start, "Loaded %s items", responses.getCount());

                    for (int i = 0; i < responses.getCount(); i++) {
                        ProcessHolder<Holder, Item> processHolder = holders.get(i);
                        ServiceResponse response = responses.getResponseAtIndex(i);

                        // The EWS library loads the properties into the Item objects passed in, so
                        // the ItemChange's own item is the result handed to the saver.
                        if (Objects.equals(response.getResult(), ServiceResult.Success)) {
                            processHolder.successful(processHolder.getHolder().getItemChange().getItem());

                        } else if (Objects.equals(response.getErrorCode(), ServiceError.ErrorRecurrenceHasNoOccurrence)) {
                            // An ErrorRecurrenceHasNoOccurrence here, or an ErrorItemNotFound in
                            // the next branch, completes the holder with a null result. The item
                            // saver skips null results without writing a warning.
                            processHolder.successful(null);

                        } else if (Objects.equals(response.getErrorCode(), ServiceError.ErrorItemNotFound)) {
                            processHolder.successful(null);

                        } else {
                            // Any other error becomes a failed holder carrying the error code,
                            // message and details. The item saver turns it into an error276
                            // warning for that item.
                            CommonException ex = CommonException.build("\"%s\" - %s\n%s", response.getErrorCode(), response.getErrorMessage(), response.getErrorDetails());
                            holder.getSessionFactory().warn("Failed to load item", ex);

                            processHolder.failed(ex);
                        }

                        // Every response, good or bad, is queued to the owning handler's item
                        // saver, whose threads do the rest of the work.
                        QueueUtils.offer(processHolder, processHolder.getHolder().getItemSaverQueue());
                    }
                } catch (Exception ex) {
                    // If opening the service or the batch call throws, each holder in the group is
                    // marked failed. These holders are not offered to the item saver queue, so no
                    // per-item warning is written for them.
                    holders.forEach(n -> n.failed(ex));
                }
            }
        }
    };

    /**
     * Pending work started by handleItems, both loader requests and deletions completed on the
     * spot. voidHandle waits until each reports finished before it moves on. Only the thread
     * running voidHandle adds to or removes from this list.
     */
    private final List<ProcessHolder<Holder, Item>> holders = new ArrayList<>();

    /**
     * Filled by the static loader and by handleItems for deletions, and drained by the four item
     * saver threads.
     */
    private final BlockingQueue<ProcessHolder<Holder, Item>> itemSaverQueue = new LinkedBlockingQueue<>();
    /**
     * Holds wrappers of messages already saved by the item savers. It is drained by the four mail
     * attachment saver threads, which also count each message as processed and saved.
     */
    private final BlockingQueue<MessageWrapper> mailAttachmentSaverQueue = new LinkedBlockingQueue<>();
    /**
     * Contacts saved by the item savers wait here for the two contact saver threads, which store
     * one photo blob per contact.
     */
    private final BlockingQueue<ContactWrapper> contactAttachmentSaverQueue = new LinkedBlockingQueue<>();
    /**
     * Appointments saved by the item savers wait here for the four calendar attachment saver
     * threads.
     */
    private final BlockingQueue<CalendarWrapper> calendarAttachmentSaverQueue = new LinkedBlockingQueue<>();

    private final PointRow pointRow;
    private final UserRow memberRow;
    private final UserRow userRow;
    /**
     * Root folders; processFolder scans each one together with its whole subtree.
     */
    private final List<FolderId> folderIds2Process;

    /**
     * Ids of the points this one builds on, loaded at the start of voidHandle. convertFolder, the
     * contact group lookup, the deleted-folder step and proceedDeletedItem filter parent rows with
     * it, so it must be set before any folder is scanned.
     */
    private List<String> parentPointIds;

    /**
     * Properties the loader fetches per item: the first-class base set, the attachment collection
     * and two extended MAPI properties named by OutlookUtil constants. One of these is a binary
     * tag; the other is a long property in a named property set.
     */
    private static final PropertySet PROPERTY_SET = new PropertySet(PropertySet.getFirstClassProperties().getBasePropertySet(),
            ItemSchema.Attachments,
            new ExtendedPropertyDefinition(OutlookUtil.PID_TAG_SEARCH_KEY, MapiPropertyType.Binary),
            new ExtendedPropertyDefinition(UUID.fromString(OutlookUtil.PID_LID_NOTE_COLOR_ID), OutlookUtil.PID_LID_NOTE_COLOR, MapiPropertyType.Long)
    );

    /**
     * Binary extended property loaded with every folder. convertFolder skips a calendar folder
     * that has a non-empty value for it, logging the folder as read-only.
     */
    private static final ExtendedPropertyDefinition FOLDER_PROPERTY_DEFINITION = new ExtendedPropertyDefinition(0x36DA, MapiPropertyType.Binary);

    /**
     * Retry budget shared by the loops below. A check of the form attempts++ > MAX_ISSUE_REPEAT
     * first passes on the 22nd failure, because attempts is 21 just before that increment. A check
     * of the form attempts++ <= MAX_ISSUE_REPEAT holds for failures 1 through 21.
     */
    private static final int MAX_ISSUE_REPEAT = 20;

    /**
     * Only stores its arguments; no connection is opened until voidHandle runs.
     */
    public EwsComplexBackupHandler(PointRow pointRow,
                                   UserRow memberRow,
                                   UserRow userRow,
                                   List<FolderId> folderIds2Process) {
        this.pointRow = pointRow;
        this.memberRow = memberRow;
        this.userRow = userRow;
        this.folderIds2Process = folderIds2Process;
    }

    /**
     * Runs the whole backup in a fixed order. It opens the counters, loads the parent ids and
     * starts 14 saver threads (4 item, 4 mail, 2 contact, 4 calendar). It then scans the folder
     * trees, records folders gone since the parent points and waits for pending loads. For
     * synthetic stream backups it finally reports unchanged blobs. The finally block stops the
     * savers and closes the counters.
     */
    @Override
    protected void voidHandle() {
        startGranularNotifications();

        // get parent point ids for INCREMENTAL
        parentPointIds = getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());

        // item saver
        AtomicBoolean saverFinished = new AtomicBoolean(false);
        // The savers start before scanning because handleItems queues work as soon as it sees
        // changes. Item savers and attachment savers get separate stop flags so they can be shut
        // down in order.
        List<Future<?>> itemSaver = createItemSaver(saverFinished);

        // attachment saver
        AtomicBoolean attFinished = new AtomicBoolean(false);
        List<Future<?>> saveMailAttachmentSaver = createMailAttachmentSaver(attFinished);
        List<Future<?>> saveContactAttachmentSaver = createContactAttachmentSaver(attFinished);
        List<Future<?>> saveCalendarAttachmentSaver = createCalendarAttachmentSaver(attFinished);

        try {
            // Collects the rows of every kept folder, new or reused, so the incremental step below
            // can filter by their external ids.
            List<FolderRow> folderRows = new ArrayList<>();

            for (FolderId folderId : folderIds2Process) {
                // Counts failures for this root only; it starts again at zero for the next root.
                int attempts = 0;

                while (true) {
                    // Each attempt opens a fresh service and closes it when the attempt ends. A
                    // retry rescans this root's whole tree from the top, and folderRows only gets
                    // rows from a scan that returns.
                    try (ExchangeService service = EwsUtil.getEwsService(getSessionFactory(), memberRow)) {
                        Folder folder = service.bindToFolder(folderId, PropertySet.getFirstClassProperties());
                        folderRows.addAll(processFolder(folder, null));

                    } catch (Exception ex) {
                        getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                        // Called before any retry decision, so an exception it throws ends the
                        // backup instead of being retried.
                        EwsUtil.throwIfEwsDisabled(ex);

                        if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                            // For request and response errors, the root is skipped with an
                            // error276 warning when EwsUtil.needToSkipDiscoveryItem says so, or
                            // once the budget is spent and the error is not repeatable. Repeatable
                            // ones keep retrying with no limit.
                            if (EwsUtil.needToSkipDiscoveryItem(ex) || (attempts++ > MAX_ISSUE_REPEAT && !EwsUtil.isRepeatableError(ex))) {
                                getSessionFactory().addWarning(NotificationService.ID.error276, new ExtendedInfo()
                                        .setDateTime(DateTime.now())
                                        .setLocation(folderId.getUniqueId())
                                        .setInternalId(folderId.getUniqueId())
                                        .setSourceObject(folderId.getUniqueId())
                                        .setSystemErrorCode(NotificationService.ID.error276.name())
                                        .setErrorDescription(ex.getMessage()));

                                getSessionFactory().warn("Skip scan FolderId \"{}\"", folderId.getUniqueId());
                                break;
                            }

                            CommonException.ignore(ex);
                            getSessionFactory().info("Endless repetition to scan FolderId \"{}\". {}", folderId.getUniqueId(), ex.getMessage());
                            // The pause before the next attempt comes from
                            // EwsUtil.getEwsTimeoutByAttempt for the current count.
                            ThreadUtils.sleep(EwsUtil.getEwsTimeoutByAttempt(attempts));

                        } else {
                            // Other exceptions retry at once, with no pause, for up to 21
                            // repeatable failures. The 22nd failure, or any non-repeatable one,
                            // ends the backup through the outer catch.
                            if (attempts++ <= MAX_ISSUE_REPEAT && EwsUtil.isRepeatableError(ex)) {
                                getSessionFactory().info("Retry attempt to scan FolderId \"{}\" info {}", folderId.getUniqueId(), attempts);

                            } else {
                                throw CommonException.build(ex, "Failed to scan FolderId \"%s\"", folderId.getUniqueId());
                            }
                        }

                        // Goes back for another attempt; only the success path reaches the break
                        // below.
                        continue;
                    }

                    break;
                }
            }

            // The filter combines the parent point ids, two numbered-column conditions built from
            // Status.DELETE and FolderType.CONTACT_GROUP, and a condition over the external ids
            // collected in this run. Each row found is copied into this point with status DELETE
            // and a regenerated id, and all copies are saved in one call.
            if (Objects.equals(BackupType.INCREMENTAL, pointRow.getType())) {
                FolderRow folderFilter = new FolderRow();
                folderFilter.setColumnValue(IndexDefinition.POINT_ID, parentPointIds);
                folderFilter.setColumnValue(9, Condition.create(Status.DELETE));
                folderFilter.setColumnValue(4, Condition.create(FolderType.CONTACT_GROUP));
                folderFilter.setColumnValue(IndexDefinition.EXTERNAL_ID, Condition.create(folderRows.stream()
                        .map(FolderRow::getExternalId)
                        .collect(Collectors.toList())));

                List<FolderRow> removedFolderRows = getSessionFactory().getDaoFactory().getFolderDao().getRows(folderFilter);
                for (FolderRow removedFolderRow : removedFolderRows) {
                    removedFolderRow.setStatus(Status.DELETE);
                    removedFolderRow.setPointId(pointRow.getId());
                    removedFolderRow.generateId(getSessionFactory());
                }

                getSessionFactory().getDaoFactory().getFolderDao().save(removedFolderRows);
            }

            // Polls once a second, dropping finished holders, until none are left. After that the
            // loader has returned every change to the item saver queue. An empty list passes at
            // once.
            while (holders.isEmpty() == false) {
                ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
                holders.removeIf(ProcessHolder::isFinished);
            }

            // Only for incremental points in a stream repository with the synthetic backup type.
            // Rows inherited from parent points are then announced to the pipe provider through
            // fileNotChanged.
            if (Objects.equals(pointRow.getType(), BackupType.INCREMENTAL) &&
                    ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory()) &&
                    BackupUtil.isSyntheticType(getSessionFactory())) {
                notifyNotChangedMessageBlobs(parentPointIds);
                notifyNotChangedContactBlobs(parentPointIds);
                notifyNotChangedCalendarBlobs(parentPointIds);
            }

        } catch (Exception ex) {
            // Records the failure, then empties every queue and the pending list so the saver
            // threads find no further work. The exception is rethrown wrapped in a
            // CommonException.
            getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);

            calendarAttachmentSaverQueue.clear();
            contactAttachmentSaverQueue.clear();
            mailAttachmentSaverQueue.clear();
            itemSaverQueue.clear();

            holders.clear();

            throw CommonException.build(ex);
        } finally {
            // Shutdown order matters. Item savers still offer wrappers to the three attachment
            // queues, so they are stopped and awaited first. Only then is the attachment stop flag
            // set and those savers awaited.
            saverFinished.set(true);
            ThreadUtils.waitCompleteFutures(itemSaver);

            attFinished.set(true);
            ThreadUtils.waitCompleteFutures(saveMailAttachmentSaver);
            ThreadUtils.waitCompleteFutures(saveContactAttachmentSaver);
            ThreadUtils.waitCompleteFutures(saveCalendarAttachmentSaver);

            // Closes the counters opened by startGranularNotifications whenever the try block is
            // left, whether by success or failure.
            stopGranularNotifications();
        }
    }

    /**
     * Pages through message rows of the given points by offset, 1000 at a time. It skips rows
     * already in this point and rows with status DELETE, and calls fileNotChanged for each
     * remaining message and its attachment rows. The loop stops on the first empty page: for
     * example, 2,500 rows give queries at offsets 0, 1000, 2000 and 3000, the last returning
     * nothing.
     */
    private void notifyNotChangedMessageBlobs(List<String> pointIds) {
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(1_000);

        MessageRow messageRowFilter = new MessageRow();
        // Column 22 gets a condition built from Status.DELETE and column 20 the point id list.
        // Rows that still come back with DELETE are skipped in the loop.
        messageRowFilter.setColumnValue(22, Condition.create(Status.DELETE));
        messageRowFilter.setColumnValue(20, pointIds);

        List<MessageRow> messageRows;

        do {
            messageRows = getSessionFactory().getDaoFactory().getMessageDao().getRecursive(messageRowFilter, daoCriteriaBuilder);
            // The offset moves by the limit on every pass, before the page is handled, whether or
            // not any rows get skipped.
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());

            List<String> messageIds = new ArrayList<>();
            for (MessageRow messageRow : messageRows) {
                if (Objects.equals(messageRow.getPointId(), pointRow.getId())) {
                    continue;
                }
                if (Objects.equals(messageRow.getStatus(), Status.DELETE)) {
                    continue;
                }

                messageIds.add(messageRow.getId());
                getSessionFactory().getPipeProvider().fileNotChanged(messageRow, pointRow, BlobPrefix.OFFICE365_MAIL);
                getSessionFactory().getDetailedMessages().getProcessedCount().incrementAndGet();
            }

            // Attachment rows are fetched once per page for all kept message ids through column 1
            // of the filter. Each one is reported with the mail attachment prefix and counted as
            // processed.
            if (messageIds.isEmpty() == false) {
                MailAttachmentRow mailAttachmentFilter = new MailAttachmentRow();
                mailAttachmentFilter.setColumnValue(1, messageIds);

                List<MailAttachmentRow> mailAttachmentRows = getSessionFactory().getDaoFactory().getMailAttachmentDao().getRows(mailAttachmentFilter);
                for (MailAttachmentRow mailAttachmentRow : mailAttachmentRows) {
                    getSessionFactory().getPipeProvider().fileNotChanged(mailAttachmentRow, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                    getSessionFactory().getDetailedMessageAttachments().getProcessedCount().incrementAndGet();
                }
            }

        } while (messageRows.isEmpty() == false);
    }

    /**
     * Uses the same paging as for messages, over contact rows filtered on columns 15 and 8. Each
     * kept contact reports two blobs, the contact and its photo, and counts as one processed
     * contact. No attachment rows are looked up, since the contact saver stores only the photo
     * blob.
     */
    private void notifyNotChangedContactBlobs(List<String> pointIds) {
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(1_000);

        ContactRow contactRowFilter = new ContactRow();
        contactRowFilter.setColumnValue(15, Condition.create(Status.DELETE));
        contactRowFilter.setColumnValue(8, pointIds);

        List<ContactRow> contactRows;

        do {
            contactRows = getSessionFactory().getDaoFactory().getContactDao().getRecursive(contactRowFilter, daoCriteriaBuilder);
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());

            for (ContactRow contactRow : contactRows) {
                if (Objects.equals(contactRow.getPointId(), pointRow.getId())) {
                    continue;
                }
                if (Objects.equals(contactRow.getStatus(), Status.DELETE)) {
                    continue;
                }

                getSessionFactory().getPipeProvider().fileNotChanged(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT);
                getSessionFactory().getPipeProvider().fileNotChanged(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                getSessionFactory().getDetailedContacts().getProcessedCount().incrementAndGet();
            }

        } while (contactRows.isEmpty() == false);
    }

    /**
     * Uses the same paging as for messages, over calendar rows filtered on columns 20 and 8. Kept
     * events are reported with the event prefix. Their attachment rows, found through column 1
     * with the page's calendar ids, are reported with the event attachment prefix.
     */
    private void notifyNotChangedCalendarBlobs(List<String> pointIds) {
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(1_000);

        CalendarRow calendarRowFilter = new CalendarRow();
        calendarRowFilter.setColumnValue(20, Condition.create(Status.DELETE));
        calendarRowFilter.setColumnValue(8, pointIds);

        List<CalendarRow> calendarRows;

        do {
            calendarRows = getSessionFactory().getDaoFactory().getCalendarDao().getRecursive(calendarRowFilter, daoCriteriaBuilder);
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());

            List<String> calendarIds = new ArrayList<>();
            for (CalendarRow calendarRow : calendarRows) {
                if (Objects.equals(calendarRow.getPointId(), pointRow.getId())) {
                    continue;
                }
                if (Objects.equals(calendarRow.getStatus(), Status.DELETE)) {
                    continue;
                }

                calendarIds.add(calendarRow.getId());
                getSessionFactory().getPipeProvider().fileNotChanged(calendarRow, pointRow, BlobPrefix.OFFICE365_EVENT);
                getSessionFactory().getDetailedCalendars().getProcessedCount().incrementAndGet();
            }

            if (calendarIds.isEmpty() == false) {
                CalendarAttachmentRow calendarAttachmentFilter = new CalendarAttachmentRow();
                calendarAttachmentFilter.setColumnValue(1, calendarIds);

                List<CalendarAttachmentRow> calendarAttachmentRows = getSessionFactory().getDaoFactory().getCalendarAttachmentDao().getRows(calendarAttachmentFilter);
                for (CalendarAttachmentRow calendarAttachmentRow : calendarAttachmentRows) {
                    getSessionFactory().getPipeProvider().fileNotChanged(calendarAttachmentRow, pointRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
                    getSessionFactory().getDetailedCalendarAttachments().getProcessedCount().incrementAndGet();
                }
            }

        } while (calendarRows.isEmpty() == false);
    }

    /**
     * Converts one folder, then depth first its items and subfolders, and returns the rows of this
     * folder and every kept descendant. An empty list means convertFolder dropped the folder
     * together with its whole subtree. Items are synced before subfolders are listed, so loads for
     * a parent folder are queued before those of its children.
     */
    private List<FolderRow> processFolder(Folder folder, FolderRow parentFolderRow) throws Exception {
        // The folder is reloaded with the extra binary property so that convertFolder can read it
        // for calendar folders.
        folder.load(new PropertySet(PropertySet.getFirstClassProperties().getBasePropertySet(), FOLDER_PROPERTY_DEFINITION));
        FolderRow folderRow = convertFolder(userRow, parentFolderRow, folder);

        if (Objects.isNull(folderRow)) {
            return Collections.emptyList();
        } else {
            String fullFolderPath = OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow);
            getSessionFactory().debug("Scan folder \"{}\"", fullFolderPath);

            List<FolderRow> folderRows = new ArrayList<>();
            folderRows.add(folderRow);

            // Only rows that belong to this point are saved and counted as saved. An unchanged
            // folder returned by convertFolder keeps its parent point id and is only counted as
            // processed.
            if (Objects.equals(pointRow.getId(), folderRow.getPointId())) {

                getSessionFactory().getDaoFactory().getFolderDao().save(folderRow);
                OutlookUtil.getDetailedInfo(getSessionFactory(), folderRow.getType()).getSavedCount().incrementAndGet();
            }

            OutlookUtil.getDetailedInfo(getSessionFactory(), folderRow.getType()).getProcessedCount().incrementAndGet();
            getSessionFactory().debug("Scan items in folder \"{}\"", fullFolderPath);
            // Items are synced for reused folder rows as well, so their rows refer to the reused
            // folder id.
            handleItems(folderRow, folder);

            if (folder.getChildFolderCount() > 0) {
                // Children are listed in pages of 500. The offset moves forward once per child,
                // after that child's subtree is done, so the next page starts right after the last
                // child handled.
                FolderView folderView = new FolderView(500, 0);
                int attempts = 0;
                // Primed with moreAvailable set so the do-while makes its first call; each
                // successful result replaces it.
                FindFoldersResults folders = new FindFoldersResults();
                folders.setMoreAvailable(true);

                do {
                    getSessionFactory().isAborted();

                    try {
                        EwsUtil.addHeaderToken(getSessionFactory(), folder.getService());
                        folders = folder.findFolders(folderView);

                    } catch (Exception ex) {
                        getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                        EwsUtil.throwIfEwsDisabled(ex);

                        // After the retry budget is spent, the page size drops to 1 to isolate the
                        // failing child. If a later failure happens with page size 1, this
                        // folder is reported as skipped, the page size goes back to 500 and the
                        // child lookup stops. Until the budget is spent, the call is retried at once.
                        if (EwsUtil.isRepeatableError(ex) && attempts++ > MAX_ISSUE_REPEAT) {
                            // Because isRepeatableError is checked first, attempts grows only on
                            // repeatable errors; other errors loop back to findFolders without
                            // touching the counter. For example, 22 repeatable failures at offset
                            // 500 drop the page size to 1. Since attempts then stays above the
                            // budget, the very next repeatable failure skips the folder.
                            if (Objects.equals(folderView.getPageSize(), 1)) {
                                getSessionFactory().warn("Cannot scan folder \"{}\", reason: \"{}\"", folder.getDisplayName(), ex.getMessage());
                                // Here the warning is built from the parent row and this folder,
                                // the same pairing convertFolder uses.
                                skipFolder(parentFolderRow, folder, ex.getMessage());
                                folderView.setPageSize(500);
                                break;

                            } else {
                                folderView.setPageSize(1);
                            }
                        }
                        continue;
                    }

                    // A successful page resets the budget and returns to pages of 500, so a page
                    // of size 1 isolates just one child. For example, a size-1 call at offset 500
                    // handles one child, moves the offset to 501, and the next call asks for 500
                    // again.
                    attempts = 0;
                    folderView.setPageSize(500);

                    for (Folder childFolder : folders.getFolders()) {
                        folderRows.addAll(processFolder(childFolder, folderRow));
                        folderView.setOffset(folderView.getOffset() + 1);
                    }
                } while (folders.isMoreAvailable());
            }

            return folderRows;
        }
    }

    /**
     * Syncs the item changes of one folder, starting from its saved sync state, and queues each
     * change. The final state is saved as a point attribute in the form folderId|state; for
     * example, folder F with state S gives F|S. The attribute is saved however the loop ends, skip
     * paths included, so a skipped folder keeps whichever state was last reached.
     */
    private void handleItems(FolderRow folderRow, Folder folder) throws Exception {
        // The stored state lets the EWS sync return only the changes made since it was issued; an
        // empty value asks for all items.
        String syncState = OutlookUtil.getAttributeValue(getSessionFactory(), pointRow, folderRow.getId(), AttributeCode.SYNC_STATE);
        int itemLimit = 500;
        int attempts = 0;
        ChangeCollection<ItemChange> items = new ChangeCollection<>();
        items.setMoreChangesAvailable(true);

        do {
            getSessionFactory().isAborted();

            try {
                EwsUtil.addHeaderToken(getSessionFactory(), folder.getService());
                // Only ids are requested, at most itemLimit changes per call; the loader fetches
                // full properties later.
                items = folder.getService().syncFolderItems(folder.getId(), PropertySet.getIdOnly(), Collections.emptyList(),
                        itemLimit, SyncFolderItemsScope.NormalItems, syncState);

            } catch (Exception ex) {
                getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                EwsUtil.throwIfEwsDisabled(ex);

                // Only repeatable errors enter the recovery steps. Any other error skips straight
                // to the continue, and the same call is repeated without counting.
                if (EwsUtil.isRepeatableError(ex)) {
                    if (EwsUtil.needToSkipDiscoveryItem(ex)) {
                        getSessionFactory().warn("Cannot scan folder \"{}\", reason: \"{}\"", folderRow.getDisplayName(), ex.getMessage());
                        skipFolder(folderRow, folder, ex.getMessage());
                        break;
                    }

                    // attempts is not reset between steps, so once past the budget each further
                    // repeatable failure moves one step. With a sync state, failure 22 drops
                    // itemLimit to 1, failure 23 clears the state and wipes this folder's rows,
                    // and failure 24, now with no state, skips the folder.
                    if (attempts++ > MAX_ISSUE_REPEAT) {
                        // With no sync state there is nothing smaller to fall back to, so the
                        // folder is reported as skipped and its item sync stops.
                        if (StringUtils.isEmpty(syncState)) {
                            getSessionFactory().warn("Cannot scan folder \"{}\", reason: \"{}\"", folderRow.getDisplayName(), ex.getMessage());
                            skipFolder(folderRow, folder, ex.getMessage());
                            itemLimit = 500;

                            break;

                        } else {
                            if (Objects.equals(itemLimit, 1)) {
                                getSessionFactory().warn("Rescan folder \"{}\"", folderRow.getDisplayName());

                                syncState = "";

                                // Each delete removes up to 100 rows and is repeated until it
                                // reports 0. The filters set only the folder id, or the parent id
                                // for folders. Message, calendar and contact rows of this folder,
                                // and folder rows whose parent is this folder, are removed before
                                // the full sync restarts.
                                DaoCriteria.Builder daoCriteria = DaoCriteria.newBuilder()
                                        .setLimit(100);

                                MessageRow messageFilter = new MessageRow();
                                messageFilter.setFolderId(folderRow.getId());

                                while (getSessionFactory().getDaoFactory().getMessageDao().delete(messageFilter, daoCriteria) > 0) {
                                    // nothing
                                }

                                CalendarRow calendarFilter = new CalendarRow();
                                calendarFilter.setFolderId(folderRow.getId());

                                while (getSessionFactory().getDaoFactory().getCalendarDao().delete(calendarFilter, daoCriteria) > 0) {
                                    // nothing
                                }

                                ContactRow contactFilter = new ContactRow();
                                contactFilter.setFolderId(folderRow.getId());

                                while (getSessionFactory().getDaoFactory().getContactDao().delete(contactFilter, daoCriteria) > 0) {
                                    // nothing
                                }

                                FolderRow folderFilter = new FolderRow();
                                folderFilter.setParentId(folderRow.getId());

                                while (getSessionFactory().getDaoFactory().getFolderDao().delete(folderFilter, daoCriteria) > 0) {
                                    // nothing
                                }

                                // Goes back for a full sync, with itemLimit still 1 and attempts
                                // past the budget.
                                continue;

                            } else {
                                itemLimit = 1;
                            }
                        }

                    }
                }

                continue;
            }

            // A successful call resets both the failure count and the batch size.
            attempts = 0;
            itemLimit = 500;

            for (ItemChange item : items) {
                // Read-flag changes are dropped and get no holder.
                if (Objects.equals(ChangeType.ReadFlagChange, item.getChangeType())) {
                    continue;
                }

                Holder holder = new Holder(getSessionFactory(), memberRow, folderRow, item, itemSaverQueue);
                ProcessHolder<Holder, Item> processHolder;

                // Deletions bypass the loader. The holder completes at once with the change's item
                // and goes straight to the item saver, which routes it to proceedDeletedItem.
                if (Objects.equals(ChangeType.Delete, item.getChangeType())) {
                    processHolder = new ProcessHolder<>(holder);
                    processHolder.successful(item.getItem());
                    QueueUtils.offer(processHolder, processHolder.getHolder().getItemSaverQueue());

                } else {
                    // Other changes are queued on the shared loader, which later completes the
                    // holder and offers it to itemSaverQueue.
                    processHolder = LOADER_PROCESS.handle(holder);
                }

                // Both kinds are tracked so that voidHandle can wait for them.
                holders.add(processHolder);
            }

            // The state advances after every page, so the next call continues from where this one
            // stopped.
            syncState = items.getSyncState();

        } while (items.getMoreChangesAvailable());

        ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), RepositoryUtil.createStringPointAttribute(getSessionFactory(), pointRow, AttributeCode.SYNC_STATE, String.join("|", folderRow.getId(), syncState))));
    }

    /**
     * Builds the folder row for this point, or returns null to drop the folder with its subtree.
     * The folder class picks the type: no class, IPF.Note and IPF.StickyNote give MAIL, and the
     * contact and appointment classes give CONTACT and CALENDAR. The listed classes are dropped
     * silently, and any other class is dropped with an error276 warning. On incremental points, a
     * parent-point row with the same external id and checksum is returned as it is.
     */
    private FolderRow convertFolder(UserRow userRow, FolderRow parentFolderRow, Folder folder) throws Exception {
        FolderRow folderRow = ApplicationContextProvider.getConversionService().convert(folder, FolderRow.class);

        if (Objects.nonNull(parentFolderRow)) {
            folderRow.setParentId(parentFolderRow.getId());
        }

        folderRow.setPointId(pointRow.getId());
        folderRow.setUserId(userRow.getId());
        folderRow.setStatus(Status.ACTIVE);

        String folderClass = folder.getFolderClass();
        // A null class reads as empty and so counts as mail.
        switch (CommonUtils.valueOrEmpty(folderClass)) {
            case "":
            case "IPF.Note":
            case "IPF.StickyNote":
                folderRow.setType(FolderType.MAIL);
                break;
            case "IPF.Contact":
                folderRow.setType(FolderType.CONTACT);
                break;
            case "IPF.Appointment":
            case "IPF.Appointment.Birthday":
                // readValue is given null as its fallback; a null or empty result lets the folder
                // through as a calendar.
                String flags = CommonUtils.readValue(() -> {
                    OutParam<Object> outParam = new OutParam();
                    folder.getExtendedPropertiesForService().tryGetValue(Object.class, FOLDER_PROPERTY_DEFINITION, outParam);
                    return MapiTypeConverter.convertToString(MapiPropertyType.Binary, outParam.getParam());
                }, null);

                // Any non-empty value skips the folder, with an error327 warning from skipFolder.
                if (StringUtils.notEmpty(flags)) {
                    String skipReason = String.format("Skip ReadOnly folder \"%s\"", OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow));

                    getSessionFactory().warn(skipReason);
                    skipFolder(parentFolderRow, folder, skipReason);

                    return null;
                }

                folderRow.setType(FolderType.CALENDAR);
                break;
            case "IPF":
            case "IPF.Task":
            case "IPF.Files":
            case "IPF.Journal":
            case "IPF.Configuration":
            case "IPF.Contact.Company":
            case "IPF.Contact.MeContact":
            case "IPF.Contact.GalContacts":
            case "IPF.Contact.RecipientCache":
            case "IPF.Contact.MOC.QuickContacts":
            case "IPF.Contact.MOC.ImContactList":
            case "IPF.Contact.OrganizationalContacts":
            case "IPF.Contact.PeopleCentricConversationBuddies":
            case "IPF.SkypeTeams.Message":
            case "IPF.StoreItem.EventCheckPoints":
                return null;

            default:
                // Skip all other folder categories

                String skipReason = String.format("Skipping folder class \"%s\", \"%s\"", folderClass, folderRow);
                getSessionFactory().warn(skipReason);

                getSessionFactory().addWarning(NotificationService.ID.error276, new ExtendedInfo()
                        .setDateTime(DateTime.now())
                        .setInternalId(folderRow.getExternalId())
                        .setSourceObject(folderRow.getDisplayName())
                        .setSystemErrorCode(NotificationService.ID.error276.name())
                        .setErrorDescription(skipReason)
                        .setLocation(OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow)));

                return null;
        }

        // A folder named outbox, in any letter case, is dropped after the class check and gets no
        // warning.
        if (Objects.equals("outbox", folderRow.getDisplayName().toLowerCase())) {
            return null;
        }

        // The checksum covers the columns in FolderBackupHandler.FOLDER_CHECKSUM_INDEXES; below,
        // it decides whether a folder changed since a parent point.
        folderRow.setChecksum(RowUtils.checksum(folderRow, FolderBackupHandler.FOLDER_CHECKSUM_INDEXES));

        if (Objects.equals(BackupType.INCREMENTAL, pointRow.getType())) {

            FolderRow folderFilter = new FolderRow();
            folderFilter.setExternalId(folderRow.getExternalId());
            // Column 7 gets the parent point ids. When several rows match, the one with the
            // greatest id in natural order is compared.
            folderFilter.setColumnValue(7, parentPointIds);

            List<FolderRow> existFolderRows = getSessionFactory().getDaoFactory().getFolderDao().getRows(folderFilter);
            if (existFolderRows.isEmpty() == false) {
                FolderRow existFolderRow = existFolderRows.stream().max(Comparator.comparing(FolderRow::getId)).get();

                // Unchanged: the parent point's row is returned with its own id and point id.
                // processFolder then does not save it, and children link to that id.
                if (Objects.equals(existFolderRow.getChecksum(), folderRow.getChecksum())) {
                    return existFolderRow;

                } else {
                    // Changed: the new row is marked MODIFY and gets its own id below. Rows with
                    // no match stay ACTIVE.
                    folderRow.setStatus(Status.MODIFY);
                }
            }
        }

        folderRow.generateId(getSessionFactory());

        return folderRow;
    }

    /**
     * Adds an error327 warning for a folder that will not be scanned. The source object joins the
     * full path of the given row with the folder's display name. convertFolder and processFolder
     * pass the parent row here, while handleItems passes the folder's own row.
     */
    private void skipFolder(FolderRow folderRow, Folder folder, String skipReason) throws ServiceLocalException {
        getSessionFactory().addWarning(NotificationService.ID.error327, new ExtendedInfo()
                .setDateTime(DateTime.now())
                .setLocation(folder.getDisplayName())
                .setInternalId(folder.getId().getUniqueId())
                .setSystemErrorCode(NotificationService.ID.error327.name())
                .setErrorDescription(skipReason)
                .setSourceObject(String.join("/", OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow),
                        folder.getDisplayName())));
    }

    /**
     * Marks every detailed counter group as started. Each call is paired with a finished call in
     * stopGranularNotifications.
     */
    private void startGranularNotifications() {
        getSessionFactory().getDetailedMailFolders().started();
        getSessionFactory().getDetailedMessages().started();
        getSessionFactory().getDetailedMessageAttachments().started();

        getSessionFactory().getDetailedCalendarFolders().started();
        getSessionFactory().getDetailedCalendars().started();
        getSessionFactory().getDetailedCalendarAttachments().started();

        getSessionFactory().getDetailedContactFolders().started();
        getSessionFactory().getDetailedContacts().started();
        getSessionFactory().getDetailedContactAttachments().started();

        getSessionFactory().getDetailedInPlaceFolders().started();
        getSessionFactory().getDetailedInPlaceItems().started();
        getSessionFactory().getDetailedInPlaceAttachments().started();

        getSessionFactory().getDetailedInPlaceHoldFolders().started();
        getSessionFactory().getDetailedInPlaceHoldItems().started();
        getSessionFactory().getDetailedInPlaceHoldAttachments().started();

        getSessionFactory().getDetailedLitigationHoldFolders().started();
        getSessionFactory().getDetailedLitigationHoldItems().started();
        getSessionFactory().getDetailedLitigationHoldAttachments().started();

        getSessionFactory().getDetailedPublicFolderFolders().started();
        getSessionFactory().getDetailedPublicFolderItems().started();
        getSessionFactory().getDetailedPublicFolderAttachments().started();
    }

    /**
     * Called from the finally block of voidHandle, so the counters are closed even when the scan
     * fails.
     */
    private void stopGranularNotifications() {
        getSessionFactory().getDetailedMailFolders().finished();
        getSessionFactory().getDetailedMessages().finished();
        getSessionFactory().getDetailedMessageAttachments().finished();

        getSessionFactory().getDetailedCalendarFolders().finished();
        getSessionFactory().getDetailedCalendars().finished();
        getSessionFactory().getDetailedCalendarAttachments().finished();

        getSessionFactory().getDetailedContactFolders().finished();
        getSessionFactory().getDetailedContacts().finished();
        getSessionFactory().getDetailedContactAttachments().finished();

        getSessionFactory().getDetailedInPlaceFolders().finished();
        getSessionFactory().getDetailedInPlaceItems().finished();
        getSessionFactory().getDetailedInPlaceAttachments().finished();

        getSessionFactory().getDetailedInPlaceHoldFolders().finished();
        getSessionFactory().getDetailedInPlaceHoldItems().finished();
        getSessionFactory().getDetailedInPlaceHoldAttachments().finished();

        getSessionFactory().getDetailedLitigationHoldFolders().finished();
        getSessionFactory().getDetailedLitigationHoldItems().finished();
        getSessionFactory().getDetailedLitigationHoldAttachments().finished();

        getSessionFactory().getDetailedPublicFolderFolders().finished();
        getSessionFactory().getDetailedPublicFolderItems().finished();
        getSessionFactory().getDetailedPublicFolderAttachments().finished();
    }

    /**
     * Starts four threads, MsgAttSaver_0 to MsgAttSaver_3, that drain mailAttachmentSaverQueue
     * until the flag is set. Each thread has its own ExchangeService.
     */
    private List<Future<?>> createMailAttachmentSaver(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();

        for (int i = 0; i < 4; i++) {
            Future<?> future = SessionUtil.async(new BulkProcess<MessageWrapper>(
                            getSessionFactory(), mailAttachmentSaverQueue, finished, 10) {

                        private final ExchangeService exchangeService;

                        {
                            // The service is opened when the saver object is built on the calling
                            // thread, before submission. A failure to open it throws from
                            // createMailAttachmentSaver rather than inside the thread.
                            this.exchangeService = EwsUtil.getEwsService(getSessionFactory(), memberRow);
                        }

                        @Override
                        public void run() {
                            // The saver's own service is closed once its queue is done, on success or failure.
                            try (exchangeService) {
                                super.run();
                            }
                        }

                        @Override
                        protected void process(List<MessageWrapper> wrappers) {
                            wrappers.forEach(this::backupAttachments);
                        }

                        // Stores every attachment of one message, then counts the message as
                        // processed and saved. The loop retries the whole message, and
                        // processedAttachmentIds keeps attachments saved by an earlier attempt
                        // from being stored twice. A message with no attachments only adds its
                        // item size to the processed size.
                        private void backupAttachments(MessageWrapper messageWrapper) {
                            Set<String> processedAttachmentIds = new HashSet<>();
                            int attempts = 0;

                            while (true) {
                                getSessionFactory().isAborted();

                                try {
                                    // A wrapper carries either an EmailMessage or a PostItem; the
                                    // post item is used when there is no email message.
                                    Item item = CommonUtils.valueOrDefault(messageWrapper.getEmailMessage(), messageWrapper::getPostItem);
                                    List<Attachment> attachments = item.getAttachments().getItems();

                                    if (attachments.isEmpty()) {
                                        getSessionFactory().getProcessedSize().addAndGet(item.getSize());

                                    } else {
                                        EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);

                                        getSessionFactory().debug("Starting to load content of {} attachments for message \"{}\"",
                                                attachments.size(), messageWrapper.getItem().getSubject());

                                        // One batched call tries to load MIME content for all
                                        // attachments. A request or response error goes to the
                                        // retry logic below. Any other error is ignored and
                                        // contentLoaded stays false, and that value is passed to
                                        // EwsUtil.loadFullAttInfo.
                                        boolean contentLoaded = false;
                                        long start = DatetimeUtils.nowMillis();
                                        try {
                                            ((EwsService) exchangeService).getAttachments(attachments.toArray(new Attachment[0]), null,
                                                    new PropertySet(PropertySet.getFirstClassProperties().getBasePropertySet(), ItemSchema.MimeContent));
                                            getSessionFactory().elapsed(start, "%s contents for attachments loaded for message \"%s\"",
                                                    attachments.size(), messageWrapper.getItem().getSubject());

                                            contentLoaded = true;

                                        } catch (Exception ex) {
                                            getSessionFactory().debug("Failed to load content of {} attachments for message \"{}\"",
                                                    attachments.size(), messageWrapper.getItem().getSubject());

                                            if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                                                throw ex;
                                            } else {
                                                CommonException.ignore(ex);
                                            }
                                        }

                                        for (Attachment msAttachment : attachments) {
                                            if (processedAttachmentIds.contains(msAttachment.getId())) {
                                                continue;
                                            }

                                            // A null result skips the attachment without marking
                                            // it processed, so a later retry of this message tries
                                            // it again.
                                            com.company.office365.outlook.gate.model.item.Attachment<?> attachment = EwsUtil.loadFullAttInfo(getSessionFactory(), exchangeService,
                                                    messageWrapper.getItem().getFolderId(), messageWrapper.getItem().getSubject(), msAttachment, contentLoaded);
                                            if (Objects.isNull(attachment)) {
                                                continue;
                                            }

                                            MailAttachmentRow attachmentRow = ApplicationContextProvider.getConversionService().convert(attachment, MailAttachmentRow.class);
                                            // The row gets a generated id that also serves as its
                                            // file id, and is linked to the message through the
                                            // message row's id.
                                            attachmentRow.generateId(getSessionFactory());
                                            attachmentRow.setMessageId(messageWrapper.getItem().getId());
                                            attachmentRow.setFileId(attachmentRow.getId());

                                            byte[] bytes;
                                            // An item attachment is stored as the MIME content of
                                            // the attached item.
                                            if (msAttachment instanceof ItemAttachment) {
                                                bytes = ((ItemAttachment) msAttachment).getItem().getMimeContent().getContent();

                                            } else {
                                                byte[] buff = ((FileAttachment) msAttachment).getContent();
                                                // The size test uses the converted row's size. At or
                                                // above OutlookUtil.MAX_SIZE_SMALL_ATTACHMENT, the
                                                // raw file bytes are stored unchanged.
                                                if (attachmentRow.getSize() < OutlookUtil.MAX_SIZE_SMALL_ATTACHMENT) {
                                                    // small attachments are stored as the serialized attachment with Base64 content

                                                    String content = Base64.getEncoder().encodeToString(buff);
                                                    // Metadata fields are set to null before
                                                    // ByteUtils.bytes serializes the model, so the blob
                                                    // carries the Base64 content without them.
                                                    attachment.setContentBytes(content);
                                                    attachment.setLastModifiedDateTime(null);
                                                    attachment.setItem(null);
                                                    attachment.setName(null);
                                                    attachment.setSize(null);
                                                    attachment.setId(null);

                                                    bytes = ByteUtils.bytes(attachment);

                                                } else {
                                                    bytes = buff;
                                                }
                                            }

                                            // The blob is written under the mail attachment prefix
                                            // before the row is handed to RowSaverProcess. An
                                            // IOException from the stream becomes a
                                            // CommonException.
                                            try (ByteArrayInputStream is = new ByteArrayInputStream(bytes)) {
                                                getSessionFactory().getDaoFactory().getFileDao().save(is, pointRow, attachmentRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                                            } catch (IOException ex) {
                                                throw CommonException.build(ex);
                                            }

                                            ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), attachmentRow));
                                            // notifications
                                            getSessionFactory().getDetailedMessageAttachments().getDiscoveredCount().incrementAndGet();
                                            getSessionFactory().getDetailedMessageAttachments().getProcessedCount().incrementAndGet();
                                            getSessionFactory().getDetailedMessageAttachments().getSavedCount().incrementAndGet();

                                            // The attachment is marked processed only after its
                                            // blob and row are handed off, so a failure before
                                            // this point retries it.
                                            processedAttachmentIds.add(msAttachment.getId());
                                            getSessionFactory().getProcessedSize().addAndGet(msAttachment.getSize());
                                        }
                                    }

                                } catch (Exception ex) {
                                    getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                                    EwsUtil.throwIfEwsDisabled(ex);

                                    if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                                        // Request and response errors are skipped with an error276
                                        // warning when EwsUtil.needToSkipDiscoveryItem says so, or
                                        // once the budget is spent on a non-repeatable error. The
                                        // skip falls through to the message counters below, so a
                                        // skipped message still counts as processed and saved.
                                        if (EwsUtil.needToSkipDiscoveryItem(ex) || (attempts++ > MAX_ISSUE_REPEAT && !EwsUtil.isRepeatableError(ex))) {
                                            // The folder row is fetched by the message's folder id
                                            // to build the path and the internal id for the
                                            // warning.
                                            FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(messageWrapper.getItem().getFolderId());
                                            String path = String.join("/", OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow),
                                                    messageWrapper.getItem().getSubject());

                                            getSessionFactory().addWarning(NotificationService.ID.error276, new ExtendedInfo()
                                                    .setLocation(path)
                                                    .setInternalId(String.join("/", folderRow.getExternalId(), messageWrapper.getItem().getExternalId()))
                                                    .setDateTime(DateTime.now())
                                                    .setSourceObject(messageWrapper.getItem().getSubject())
                                                    .setSystemErrorCode(NotificationService.ID.error276.name())
                                                    .setErrorDescription(ex.getMessage()));

                                            getSessionFactory().warn("Skip all message attachments for \"{}\"", path);

                                        } else {
                                            CommonException.ignore(ex);
                                            // Otherwise it waits for
                                            // EwsUtil.getEwsTimeoutByAttempt(attempts) and
                                            // retries. Repeatable errors reach the skip branch
                                            // only through EwsUtil.needToSkipDiscoveryItem.
                                            long ewsTimeoutByAttemptInMillisecond = EwsUtil.getEwsTimeoutByAttempt(attempts);
                                            getSessionFactory().info("Endless repetition to backup message attachments \"{}\" info. Attempt {}. Exception message: {}. Will retry in {} milliseconds", messageWrapper.getItem().getSubject(), attempts, ex.getMessage(), ewsTimeoutByAttemptInMillisecond);
                                            ThreadUtils.sleep(ewsTimeoutByAttemptInMillisecond);
                                            continue;
                                        }

                                    } else {
                                        // Other exceptions retry at once for up to 21 repeatable
                                        // failures. After that, or for a non-repeatable error, the
                                        // message fails and the exception leaves process.
                                        if (attempts++ <= MAX_ISSUE_REPEAT && EwsUtil.isRepeatableError(ex)) {
                                            getSessionFactory().info("Retry attempt to get message attachments \"{}\" info {}", messageWrapper.getItem().getSubject(), attempts);
                                            continue;

                                        } else {
                                            throw CommonException.build(ex, "Failed to backup message attachments \"%s\"", messageWrapper.getItem().getSubject());
                                        }
                                    }
                                }

                                // Messages are counted here rather than in the item saver, so the
                                // message count only advances once the message's attachments are
                                // handled.
                                getSessionFactory().getDetailedMessages().getProcessedCount().incrementAndGet();
                                getSessionFactory().getDetailedMessages().getSavedCount().incrementAndGet();
                                break;
                            }
                        }

                    }, "MsgAttSaver_" + i);

            futures.add(future);
        }

        return futures;
    }

    /**
     * Starts two threads, CntAttSaver_0 and CntAttSaver_1, that store photo blobs for contacts
     * taken from contactAttachmentSaverQueue. Like the other savers, each thread has its own
     * ExchangeService.
     */
    private List<Future<?>> createContactAttachmentSaver(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();

        for (int i = 0; i < 2; i++) {
            Future<?> future = SessionUtil.async(new BulkProcess<ContactWrapper>(
                    getSessionFactory(), contactAttachmentSaverQueue, finished, 10) {

                private final ExchangeService exchangeService;

                {
                    this.exchangeService = EwsUtil.getEwsService(getSessionFactory(), memberRow);
                }

                @Override
                public void run() {
                    // The saver's own service is closed once its queue is done, on success or failure.
                    try (exchangeService) {
                        super.run();
                    }
                }

                @Override
                protected void process(List<ContactWrapper> wrappers) {
                    wrappers.forEach(this::backupAttachments);
                }

                // Writes a photo blob for one contact: the photo attachment's bytes when one is
                // found, otherwise an empty blob. Other attachments are loaded and marked
                // processed but not stored. successfullySavedContactPhoto lives across retries, so
                // once a photo or empty blob is written, later attempts write no other.
                private void backupAttachments(ContactWrapper contactWrapper) {
                    Set<String> processedAttachmentIds = new HashSet<>();
                    boolean successfullySavedContactPhoto = false;
                    int attempts = 0;

                    while (true) {
                        getSessionFactory().isAborted();

                        try {
                            Item item = contactWrapper.getContact();
                            List<Attachment> attachments = item.getAttachments().getItems();

                            if (attachments.isEmpty()) {
                                getSessionFactory().getProcessedSize().addAndGet(item.getSize());

                                // A contact without attachments still gets an empty photo blob,
                                // matching notifyNotChangedContactBlobs, which reports a photo
                                // blob for every inherited contact.
                                getSessionFactory().getDaoFactory().getFileDao().save("".getBytes(), pointRow, contactWrapper.getItem(), BlobPrefix.OFFICE365_CONTACT_PHOTO);

                            } else {
                                EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);

                                getSessionFactory().debug("Starting to load content of {} attachments for contact \"{}\"",
                                        attachments.size(), contactWrapper.getItem().getDisplayName());

                                boolean contentLoaded = false;
                                long start = DatetimeUtils.nowMillis();
                                try {
                                    ((EwsService) exchangeService).getAttachments(attachments.toArray(new Attachment[0]), null,
                                            new PropertySet(PropertySet.getFirstClassProperties().getBasePropertySet(), ItemSchema.MimeContent));
                                    getSessionFactory().elapsed(start, "%s contents for attachments loaded for contact \"%s\"",
                                            attachments.size(), contactWrapper.getItem().getDisplayName());

                                    contentLoaded = true;

                                } catch (Exception ex) {
                                    getSessionFactory().debug("Failed to load content of {} attachments for contact \"{}\"",
                                            attachments.size(), contactWrapper.getItem().getDisplayName());

                                    if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                                        throw ex;
                                    } else {
                                        CommonException.ignore(ex);
                                    }
                                }

                                for (Attachment msAttachment : attachments) {
                                    // Once the photo is saved, the remaining attachments are
                                    // passed over.
                                    if (processedAttachmentIds.contains(msAttachment.getId()) || successfullySavedContactPhoto) {
                                        continue;
                                    }

                                    com.company.office365.outlook.gate.model.item.Attachment<?> attachment = EwsUtil.loadFullAttInfo(getSessionFactory(), exchangeService,
                                            contactWrapper.getItem().getFolderId(), contactWrapper.getItem().getDisplayName(), msAttachment, contentLoaded);
                                    if (Objects.isNull(attachment)) {
                                        continue;
                                    }

                                    if (msAttachment instanceof FileAttachment) {
                                        FileAttachment fileAttachmentPhoto = (FileAttachment) msAttachment;

                                        // Only a file attachment flagged as the contact photo,
                                        // with non-null content, is stored, under the contact
                                        // photo prefix keyed by the contact row.
                                        if (fileAttachmentPhoto.isContactPhoto()) {
                                            byte[] bytes = fileAttachmentPhoto.getContent();

                                            if (Objects.nonNull(bytes)) {
                                                try (ByteArrayInputStream is = new ByteArrayInputStream(bytes)) {
                                                    getSessionFactory().getDaoFactory().getFileDao().save(is, pointRow, contactWrapper.getItem(), BlobPrefix.OFFICE365_CONTACT_PHOTO);

                                                    successfullySavedContactPhoto = true;
                                                } catch (IOException ex) {
                                                    throw CommonException.build(ex);
                                                }
                                            }
                                        }
                                    }

                                    processedAttachmentIds.add(msAttachment.getId());
                                }

                                // This also covers a loop that found attachments but no usable
                                // photo, such as when none was flagged as a photo or
                                // loadFullAttInfo returned null.
                                if (successfullySavedContactPhoto == false) {
                                    // contact without a photo gets an empty photo blob
                                    getSessionFactory().getDaoFactory().getFileDao().save("".getBytes(), pointRow, contactWrapper.getItem(), BlobPrefix.OFFICE365_CONTACT_PHOTO);
                                    successfullySavedContactPhoto = true;
                                }

                                // notifications
                                getSessionFactory().getDetailedContactAttachments().getDiscoveredCount().incrementAndGet();
                                // The contact attachment counters move by one per contact with
                                // attachments, not per attachment.
                                getSessionFactory().getDetailedContactAttachments().getProcessedCount().incrementAndGet();
                                getSessionFactory().getDetailedContactAttachments().getSavedCount().incrementAndGet();

                                getSessionFactory().getProcessedSize().addAndGet(contactWrapper.getItem().getSize());
                            }

                        } catch (Exception ex) {
                            getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                            EwsUtil.throwIfEwsDisabled(ex);

                            if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                                // Unlike the other savers, this branch retries the first 21
                                // request or response failures and repeatable ones without limit,
                                // each after a fixed one-second pause. For example, a
                                // non-repeatable error is retried 21 times. On the 22nd failure
                                // the contact gets an empty photo blob if none was saved, a
                                // warning is logged, and the contact is still counted.
                                if (attempts++ <= MAX_ISSUE_REPEAT || EwsUtil.isRepeatableError(ex)) {
                                    CommonException.ignore(ex);
                                    getSessionFactory().info("Endless repetition to backup contact photo \"{}\". {}", contactWrapper.getItem().getDisplayName(), ex.getMessage());
                                    ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
                                    continue;
                                }

                                // The empty blob is written only if no attempt has saved a photo
                                // or empty blob yet.
                                if (successfullySavedContactPhoto == false) {
                                    getSessionFactory().getDaoFactory().getFileDao().save("".getBytes(), pointRow, contactWrapper.getItem(), BlobPrefix.OFFICE365_CONTACT_PHOTO);
                                }

                                FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(contactWrapper.getItem().getFolderId());
                                String path = String.join("/", OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow),
                                        contactWrapper.getItem().getDisplayName());

                                getSessionFactory().warn("Skip contact photo for \"{}\", error: {}", path, ex.getMessage());

                            } else {
                                // Other exceptions follow the mail saver's rule: immediate retries
                                // for up to 21 repeatable failures, after which the contact fails.
                                if (attempts++ <= MAX_ISSUE_REPEAT && EwsUtil.isRepeatableError(ex)) {
                                    getSessionFactory().info("Retry attempt to get contact photo \"{}\" info {}", contactWrapper.getItem().getDisplayName(), attempts);
                                    continue;

                                } else {
                                    throw CommonException.build(ex, "Failed to backup contact photo \"%s\"", contactWrapper.getItem().getDisplayName());
                                }
                            }
                        }

                        // Reached after success or a skipped photo; the contact itself is counted
                        // here, not in the item saver.
                        getSessionFactory().getDetailedContacts().getProcessedCount().incrementAndGet();
                        getSessionFactory().getDetailedContacts().getSavedCount().incrementAndGet();
                        break;
                    }
                }
            }, "CntAttSaver_" + i);

            futures.add(future);
        }

        return futures;
    }

    /**
     * Starts four threads, EvtAttSaver_0 to EvtAttSaver_3. They save appointment attachments the
     * way the mail saver saves message attachments, but with calendar attachment rows linked by
     * calendar id, the event attachment prefix and the calendar counters.
     */
    private List<Future<?>> createCalendarAttachmentSaver(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();

        for (int i = 0; i < 4; i++) {
            Future<?> future = SessionUtil.async(new BulkProcess<CalendarWrapper>(
                            getSessionFactory(), calendarAttachmentSaverQueue, finished, 10) {

                        private final ExchangeService exchangeService;

                        {
                            this.exchangeService = EwsUtil.getEwsService(getSessionFactory(), memberRow);
                        }

                        @Override
                        public void run() {
                            // The saver's own service is closed once its queue is done, on success or failure.
                            try (exchangeService) {
                                super.run();
                            }
                        }

                        @Override
                        protected void process(List<CalendarWrapper> wrappers) {
                            wrappers.forEach(this::backupAttachments);
                        }

                        // Follows the same retry and dedup rules as the mail saver's
                        // backupAttachments. The appointment is counted as processed and saved
                        // once its attachments are done or skipped.
                        private void backupAttachments(CalendarWrapper calendarWrapper) {
                            Set<String> processedAttachmentIds = new HashSet<>();
                            int attempts = 0;

                            while (true) {
                                getSessionFactory().isAborted();
                                try {
                                    // The wrapper holds the Appointment loaded by the loader,
                                    // whose attachment list came in with PROPERTY_SET.
                                    Item item = calendarWrapper.getAppointment();
                                    List<Attachment> attachments = item.getAttachments().getItems();

                                    if (attachments.isEmpty()) {
                                        getSessionFactory().getProcessedSize().addAndGet(item.getSize());

                                    } else {
                                        EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);

                                        getSessionFactory().debug("Starting to load content of {} attachments for appointment \"{}\"",
                                                attachments.size(), calendarWrapper.getItem().getSubject());

                                        boolean contentLoaded = false;
                                        long start = DatetimeUtils.nowMillis();
                                        try {
                                            ((EwsService) exchangeService).getAttachments(attachments.toArray(new Attachment[0]), null,
                                                    new PropertySet(PropertySet.getFirstClassProperties().getBasePropertySet(), ItemSchema.MimeContent));
                                            getSessionFactory().elapsed(start, "%s contents for attachments loaded for appointment \"%s\"",
                                                    attachments.size(), calendarWrapper.getItem().getSubject());

                                            contentLoaded = true;

                                        } catch (Exception ex) {
                                            getSessionFactory().debug("Failed to load content of {} attachment for appointment \"{}\"",
                                                    attachments.size(), calendarWrapper.getItem().getSubject());

                                            if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                                                throw ex;
                                            } else {
                                                CommonException.ignore(ex);
                                            }
                                        }

                                        for (Attachment msAttachment : attachments) {
                                            if (processedAttachmentIds.contains(msAttachment.getId())) {
                                                continue;
                                            }

                                            com.company.office365.outlook.gate.model.item.Attachment<?> attachment = EwsUtil.loadFullAttInfo(getSessionFactory(), exchangeService,
                                                    calendarWrapper.getItem().getFolderId(), calendarWrapper.getItem().getSubject(), msAttachment, contentLoaded);
                                            if (Objects.isNull(attachment)) {
                                                continue;
                                            }

                                            CalendarAttachmentRow attachmentRow = ApplicationContextProvider.getConversionService().convert(attachment, CalendarAttachmentRow.class);
                                            attachmentRow.generateId(getSessionFactory());
                                            attachmentRow.setCalendarId(calendarWrapper.getItem().getId());
                                            attachmentRow.setFileId(attachmentRow.getId());

                                            byte[] bytes;
                                            if (msAttachment instanceof ItemAttachment) {
                                                bytes = ((ItemAttachment) msAttachment).getItem().getMimeContent().getContent();

                                            } else {
                                                byte[] buff = ((FileAttachment) msAttachment).getContent();
                                                // Small file attachments are serialized with Base64
                                                // content, as in the mail saver. At or above
                                                // OutlookUtil.MAX_SIZE_SMALL_ATTACHMENT, the raw
                                                // bytes go to the blob.
                                                if (attachmentRow.getSize() < OutlookUtil.MAX_SIZE_SMALL_ATTACHMENT) {
                                                    // small attachments are stored as the serialized attachment with Base64 content

                                                    String content = Base64.getEncoder().encodeToString(buff);
                                                    attachment.setContentBytes(content);
                                                    attachment.setLastModifiedDateTime(null);
                                                    attachment.setItem(null);
                                                    attachment.setName(null);
                                                    attachment.setSize(null);
                                                    attachment.setId(null);

                                                    bytes = ByteUtils.bytes(attachment);

                                                } else {
                                                    bytes = buff;
                                                }
                                            }

                                            try (ByteArrayInputStream is = new ByteArrayInputStream(bytes)) {
                                                getSessionFactory().getDaoFactory().getFileDao().save(is, pointRow, attachmentRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
                                            } catch (IOException ex) {
                                                throw CommonException.build(ex);
                                            }

                                            ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), attachmentRow));
                                            // notifications
                                            getSessionFactory().getDetailedCalendarAttachments().getDiscoveredCount().incrementAndGet();
                                            getSessionFactory().getDetailedCalendarAttachments().getProcessedCount().incrementAndGet();
                                            getSessionFactory().getDetailedCalendarAttachments().getSavedCount().incrementAndGet();

                                            processedAttachmentIds.add(msAttachment.getId());
                                            getSessionFactory().getProcessedSize().addAndGet(msAttachment.getSize());
                                        }
                                    }

                                } catch (Exception ex) {
                                    getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                                    EwsUtil.throwIfEwsDisabled(ex);

                                    if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                                        // Same skip rule as for mail: the warning names the folder
                                        // path and the subject, and the appointment is still
                                        // counted below.
                                        if (EwsUtil.needToSkipDiscoveryItem(ex) || (attempts++ > MAX_ISSUE_REPEAT && !EwsUtil.isRepeatableError(ex))) {
                                            FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(calendarWrapper.getItem().getFolderId());
                                            String path = String.join("/", OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow),
                                                    calendarWrapper.getItem().getSubject());

                                            getSessionFactory().addWarning(NotificationService.ID.error276, new ExtendedInfo()
                                                    .setLocation(path)
                                                    .setInternalId(String.join("/", folderRow.getExternalId(), calendarWrapper.getItem().getExternalId()))
                                                    .setDateTime(DateTime.now())
                                                    .setSourceObject(calendarWrapper.getItem().getSubject())
                                                    .setSystemErrorCode(NotificationService.ID.error276.name())
                                                    .setErrorDescription(ex.getMessage()));

                                            getSessionFactory().warn("Skip all appointment attachments for \"{}\"", path);

                                        } else {
                                            CommonException.ignore(ex);
                                            long ewsTimeoutByAttemptInMillisecond = EwsUtil.getEwsTimeoutByAttempt(attempts);
                                            getSessionFactory().info("Retry attempt to backup appointment attachments \"{}\" info. Attempt {}. Exception message: {}. Will retry in {} milliseconds", calendarWrapper.getItem().getSubject(), attempts, ex.getMessage(), ewsTimeoutByAttemptInMillisecond);
                                            ThreadUtils.sleep(ewsTimeoutByAttemptInMillisecond);
                                            continue;
                                        }

                                    } else {
                                        if (attempts++ <= MAX_ISSUE_REPEAT && EwsUtil.isRepeatableError(ex)) {
                                            getSessionFactory().info("Retry attempt to get appointment attachments \"{}\" info {}", calendarWrapper.getItem().getSubject(), attempts);
                                            continue;

                                        } else {
                                            throw CommonException.build(ex, "Failed to backup appointment attachments \"%s\"", calendarWrapper.getItem().getSubject());
                                        }
                                    }
                                }

                                // notifications
                                getSessionFactory().getDetailedCalendars().getProcessedCount().incrementAndGet();
                                getSessionFactory().getDetailedCalendars().getSavedCount().incrementAndGet();
                                break;
                            }

                        }

                    }, "EvtAttSaver_" + i);
            futures.add(future);

        }
        return futures;
    }

    /**
     * Starts four threads, ItemSaver_0 to ItemSaver_3, that turn each completed holder into rows
     * and blobs. Load errors become per-item warnings and deletions become DELETE rows. Saved
     * messages, appointments and contacts are passed on to their attachment queues, and contact
     * groups become folder rows.
     */
    private List<Future<?>> createItemSaver(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();

        for (int i = 0; i < 4; i++) {
            Future<?> future = SessionUtil.async(new BulkProcess<ProcessHolder<Holder, Item>>(
                    getSessionFactory(), itemSaverQueue, finished, 100) {

                @Override
                protected void process(List<ProcessHolder<Holder, Item>> processHolders) {
                    for (ProcessHolder<Holder, Item> processHolder : processHolders) {
                        Holder holder = processHolder.getHolder();
                        FolderRow folderRow = holder.getFolderRow();

                        try {
                            // A failed load is reported as an error276 warning with the item's
                            // unique id and the folder path, and the holder is skipped.
                            if (processHolder.hasError()) {
                                Item item = holder.getItemChange().getItem();

                                getSessionFactory().addWarning(NotificationService.ID.error276, new ExtendedInfo()
                                        .setDateTime(DateTime.now())
                                        .setInternalId(item.getId().getUniqueId())
                                        .setSourceObject(item.getId().getUniqueId())
                                        .setSystemErrorCode(NotificationService.ID.error276.name())
                                        .setErrorDescription(processHolder.getErrorMessage())
                                        .setLocation(OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow)));

                                continue;

                            } else {
                                // Only handleItems completes deletions, and it does so without the
                                // loader, so these holders never carry loaded properties.
                                if (Objects.equals(ChangeType.Delete, holder.getItemChange().getChangeType())) {
                                    proceedDeletedItem(processHolder.getHolder().getItemChange());

                                    continue;
                                }
                            }

                            // The loader gives a null result for items that were not found and for
                            // recurrences without occurrences.
                            Item item = processHolder.getResult();
                            if (Objects.isNull(item)) {
                                continue;
                            }

                            // Item classes rejected by EwsUtil.allowBackupItem are skipped without
                            // a warning.
                            if (EwsUtil.allowBackupItem(item.getItemClass()) == false) {
                                continue;
                            }

                            // Each branch converts the EWS item to the gate model and lets
                            // OutlookUtil filter it. It then wraps it into rows and a blob for
                            // this point and folder, saves the blob and main row directly, and
                            // hands the child rows to RowSaverProcess.
                            if (item instanceof PostItem) {
                                PostItem postItem = (PostItem) item;
                                Message message = ApplicationContextProvider.getConversionService().convert(postItem, Message.class);

                                if (OutlookUtil.allowBackupMessage(message) == false) {
                                    continue;
                                }

                                MessageWrapper messageWrapper = MessageWrapper.wrap(getSessionFactory(), pointRow, folderRow.getId(), false, message, false);
                                messageWrapper.setPostItem(postItem);

                                getSessionFactory().getDaoFactory().getFileDao().save(messageWrapper.getBlob(), pointRow, messageWrapper.getItem(), BlobPrefix.OFFICE365_MAIL);
                                // The blob reference is dropped once stored, so the wrapper
                                // waiting in the attachment queue no longer holds it.
                                messageWrapper.setBlob(null);

                                getSessionFactory().getDaoFactory().getMessageDao().save(messageWrapper.getItem());

                                messageWrapper.getBodyRows().forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n)));
                                messageWrapper.getRecipientRows().forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n)));

                                // The mail attachment saver counts this message as saved once its
                                // attachments are done.
                                QueueUtils.offer(messageWrapper, mailAttachmentSaverQueue);

                            } else if (item instanceof EmailMessage) {
                                EmailMessage emailMessage = (EmailMessage) item;
                                Message message = ApplicationContextProvider.getConversionService().convert(emailMessage, Message.class);

                                if (OutlookUtil.allowBackupMessage(message) == false) {
                                    continue;
                                }

                                MessageWrapper messageWrapper = MessageWrapper.wrap(getSessionFactory(), pointRow, folderRow.getId(), false, message, false);
                                messageWrapper.setEmailMessage(emailMessage);

                                getSessionFactory().getDaoFactory().getFileDao().save(messageWrapper.getBlob(), pointRow, messageWrapper.getItem(), BlobPrefix.OFFICE365_MAIL);
                                messageWrapper.setBlob(null);

                                getSessionFactory().getDaoFactory().getMessageDao().save(messageWrapper.getItem());

                                messageWrapper.getBodyRows().forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n)));
                                messageWrapper.getRecipientRows().forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n)));

                                QueueUtils.offer(messageWrapper, mailAttachmentSaverQueue);

                            } else if (item instanceof Appointment) {
                                Appointment appointment = (Appointment) item;
                                Calendar calendar = ApplicationContextProvider.getConversionService().convert(appointment, Calendar.class);

                                if (OutlookUtil.allowBackupCalendar(calendar) == false) {
                                    continue;
                                }

                                CalendarWrapper calendarWrapper = CalendarWrapper.wrap(getSessionFactory(), pointRow, userRow, folderRow, calendar);
                                calendarWrapper.setAppointment(appointment);

                                getSessionFactory().getDaoFactory().getFileDao().save(calendarWrapper.getBlob(), pointRow, calendarWrapper.getItem(), BlobPrefix.OFFICE365_EVENT);
                                calendarWrapper.setBlob(null);

                                getSessionFactory().getDaoFactory().getCalendarDao().save(calendarWrapper.getItem());

                                calendarWrapper.getBodyRows().forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n)));
                                calendarWrapper.getAttendeeRows().forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n)));

                                QueueUtils.offer(calendarWrapper, calendarAttachmentSaverQueue);

                            } else if (item instanceof Contact) {
                                Contact msContact = (Contact) item;
                                com.company.office365.outlook.gate.model.item.Contact contact = ApplicationContextProvider.getConversionService().convert(msContact, com.company.office365.outlook.gate.model.item.Contact.class);

                                if (OutlookUtil.allowBackupContact(contact) == false) {
                                    continue;
                                }

                                ContactWrapper contactWrapper = ContactWrapper.wrap(getSessionFactory(), pointRow, folderRow.getId(), contact);
                                contactWrapper.setContact(msContact);

                                getSessionFactory().getDaoFactory().getFileDao().save(contactWrapper.getBlob(), pointRow, contactWrapper.getItem(), BlobPrefix.OFFICE365_CONTACT);
                                contactWrapper.setBlob(null);

                                getSessionFactory().getDaoFactory().getContactDao().save(contactWrapper.getItem());

                                QueueUtils.offer(contactWrapper, contactAttachmentSaverQueue);

                            } else if (item instanceof ContactGroup) {
                                ContactGroup msContactGroup = (ContactGroup) item;

                                FolderRow folderContactGroup = new FolderRow();
                                folderContactGroup.generateId(getSessionFactory());
                                folderContactGroup.setDisplayName(StringUtils.correctValue(CommonUtils.readValue(msContactGroup::getDisplayName, ""),
                                        "", OutlookUtil.MAX_FOLDER_NAME_LENGTH));
                                folderContactGroup.setParentId(folderRow.getId());
                                folderContactGroup.setExternalId(item.getId().getUniqueId());
                                folderContactGroup.setType(FolderType.CONTACT_GROUP);
                                folderContactGroup.setPointId(pointRow.getId());
                                folderContactGroup.setUserId(userRow.getId());
                                folderContactGroup.setStatus(Status.ACTIVE);
                                folderContactGroup.setReadOnly(false);
                                folderContactGroup.setChecksum(RowUtils.checksum(folderContactGroup, FolderBackupHandler.FOLDER_CHECKSUM_INDEXES));

                                // Looks for earlier group rows with the same external id in the
                                // parent points, through column 7.
                                FolderRow folderFilter = new FolderRow();
                                folderFilter.setExternalId(folderContactGroup.getExternalId());
                                folderFilter.setType(FolderType.CONTACT_GROUP);
                                folderFilter.setColumnValue(7, parentPointIds);

                                List<FolderRow> folderRows = getSessionFactory().getDaoFactory().getFolderDao().getRows(folderFilter);
                                // Walks the candidates from the greatest id. A DELETE row of this
                                // point under the same parent is deleted and the next candidate
                                // tried. A row under the same parent lends its id and nothing is
                                // saved. A row under another parent clears the list, so the new
                                // row is saved. Example: A (DELETE, this point, same parent) above
                                // B (ACTIVE, same parent) gives: A deleted, B's id taken, no row
                                // written.
                                while (folderRows.isEmpty() == false) {
                                    FolderRow savedFolderRow = folderRows.stream().max(Comparator.comparing(FolderRow::getId)).get();
                                    if (Objects.equals(savedFolderRow.getStatus(), Status.DELETE)) {
                                        if (Objects.equals(savedFolderRow.getPointId(), pointRow.getId())) {
                                            if (Objects.equals(savedFolderRow.getParentId(), folderRow.getId())) {
                                                folderRows.remove(savedFolderRow);
                                                getSessionFactory().getDaoFactory().getFolderDao().delete(savedFolderRow);
                                                continue;
                                            }
                                        }
                                    }
                                    if (Objects.equals(savedFolderRow.getParentId(), folderRow.getId())) {
                                        folderContactGroup.setId(savedFolderRow.getId());
                                    } else {
                                        folderRows.clear();
                                    }
                                    break;
                                }

                                // Saved when no candidate existed, when all were deleted, or when
                                // the latest one has another parent.
                                if (folderRows.isEmpty()) {
                                    getSessionFactory().getDaoFactory().getFolderDao().save(folderContactGroup);
                                }

                            } else {
                                // Any other item type gets an error390 warning naming both the
                                // Java class and the item class.
                                String skipReason = String.format("No handle for type \"%s\" => \"%s\". Skip item.",
                                        item.getClass(), item.getItemClass());

                                getSessionFactory().addWarning(NotificationService.ID.error390, new ExtendedInfo()
                                        .setLocation(OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow))
                                        .setSourceObject(CommonUtils.valueOrDefault(item.getSubject(), item.getId().getUniqueId()))
                                        .setSystemErrorCode(NotificationService.ID.error390.name())
                                        .setErrorDescription(skipReason)
                                        .setInternalId(item.getId().getUniqueId())
                                        .setDateTime(DateTime.now()));

                                getSessionFactory().warn(skipReason);
                            }

                        } catch (Exception ex) {
                            // An error in one item is registered on the session factory and does
                            // not stop the rest of the batch.
                            getSessionFactory().registerError(ex);
                        }
                    }
                }

                // Turns a deletion from the sync into DELETE rows of this point. The deleted id is
                // looked up by external id among message, calendar and contact rows of the parent
                // points, and each match is copied into this point with a regenerated id and
                // status DELETE. For stream repositories, the blob of each match, its attachment
                // blobs and, for contacts, the photo blob are reported through fileRemoved.
                private void proceedDeletedItem(ItemChange item) throws ServiceLocalException {
                    MessageRow messageFilter = new MessageRow();
                    messageFilter.setExternalId(item.getId().getUniqueId());
                    messageFilter.setColumnValue(IndexDefinition.POINT_ID, parentPointIds);

                    List<MessageRow> messageRows = getSessionFactory().getDaoFactory().getMessageDao().getRows(messageFilter);

                    for (MessageRow messageRow : messageRows) {
                        messageRow.generateId(getSessionFactory());
                        messageRow.setPointId(pointRow.getId());
                        messageRow.setStatus(Status.DELETE);

                        getSessionFactory().getDaoFactory().getMessageDao().save(messageRow);

                        // The stream check runs per row; only stream repositories report removed
                        // blobs.
                        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                            getSessionFactory().getPipeProvider().fileRemoved(getSessionFactory().getDaoFactory().getFileDao().getFile(messageRow, pointRow, BlobPrefix.OFFICE365_MAIL));
                        }
                    }

                    if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                        // Attachments are looked up with the external ids of the matched message
                        // rows; the call is made even when there are no matches.
                        List<MailAttachmentRow> mailAttachmentRows = getSessionFactory().getDaoFactory().getMailAttachmentDao()
                                .getRows(messageRows.stream().map(MessageRow::getExternalId).collect(Collectors.toList()));
                        for (MailAttachmentRow attachmentRow : mailAttachmentRows) {
                            getSessionFactory().getPipeProvider().fileRemoved(getSessionFactory().getDaoFactory().getFileDao().getFile(attachmentRow, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT));
                        }
                    }

                    // The same id is also checked against calendar and contact rows, since the
                    // sync requested ids only and the change does not say which kind of item it
                    // was.
                    CalendarRow calendarFilter = new CalendarRow();
                    calendarFilter.setExternalId(item.getId().getUniqueId());
                    calendarFilter.setColumnValue(IndexDefinition.POINT_ID, parentPointIds);

                    List<CalendarRow> calendarRows = getSessionFactory().getDaoFactory().getCalendarDao().getRows(calendarFilter);

                    for (CalendarRow calendarRow : calendarRows) {
                        calendarRow.generateId(getSessionFactory());
                        calendarRow.setPointId(pointRow.getId());
                        calendarRow.setStatus(Status.DELETE);

                        getSessionFactory().getDaoFactory().getCalendarDao().save(calendarRow);

                        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                            getSessionFactory().getPipeProvider().fileRemoved(getSessionFactory().getDaoFactory().getFileDao().getFile(calendarRow, pointRow, BlobPrefix.OFFICE365_EVENT));
                        }
                    }

                    if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                        List<CalendarAttachmentRow> calendarAttachmentRows = getSessionFactory().getDaoFactory().getCalendarAttachmentDao()
                                .getRows(calendarRows.stream().map(CalendarRow::getExternalId).collect(Collectors.toList()));
                        for (CalendarAttachmentRow attachmentRow : calendarAttachmentRows) {
                            getSessionFactory().getPipeProvider().fileRemoved(getSessionFactory().getDaoFactory().getFileDao().getFile(attachmentRow, pointRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT));
                        }
                    }

                    ContactRow contactFilter = new ContactRow();
                    contactFilter.setExternalId(item.getId().getUniqueId());
                    contactFilter.setColumnValue(IndexDefinition.POINT_ID, parentPointIds);

                    List<ContactRow> contactRows = getSessionFactory().getDaoFactory().getContactDao().getRows(contactFilter);

                    for (ContactRow contactRow : contactRows) {
                        contactRow.generateId(getSessionFactory());
                        contactRow.setPointId(pointRow.getId());
                        contactRow.setStatus(Status.DELETE);

                        getSessionFactory().getDaoFactory().getContactDao().save(contactRow);

                        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                            getSessionFactory().getPipeProvider().fileRemoved(getSessionFactory().getDaoFactory().getFileDao().getFile(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT));
                            getSessionFactory().getPipeProvider().fileRemoved(getSessionFactory().getDaoFactory().getFileDao().getFile(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO));
                        }
                    }
                }
            }, "ItemSaver_" + i);

            futures.add(future);
        }

        return futures;
    }

    /**
     * Carries one sync change together with everything the static loader and the item saver need.
     * That is the session factory used to group loads, the member row used to open the service,
     * the folder row the item belongs to, and the item saver queue of the handler that created it.
     */
    static class Holder {
        private final ItemChange itemChange;
        private final OutlookSessionFactory<?, ?> sessionFactory;
        private final FolderRow folderRow;
        private final UserRow memberRow;
        private final BlockingQueue<ProcessHolder<Holder, Item>> itemSaverQueue;

        public Holder(OutlookSessionFactory<?, ?> sessionFactory, UserRow memberRow, FolderRow folderRow, ItemChange itemChange, BlockingQueue<ProcessHolder<Holder, Item>> itemSaverQueue) {
            this.itemChange = itemChange;
            this.sessionFactory = sessionFactory;
            this.folderRow = folderRow;
            this.memberRow = memberRow;
            this.itemSaverQueue = itemSaverQueue;
        }

        public ItemChange getItemChange() {
            return itemChange;
        }

        public OutlookSessionFactory<?, ?> getSessionFactory() {
            return sessionFactory;
        }

        public FolderRow getFolderRow() {
            return folderRow;
        }

        public UserRow getMemberRow() {
            return memberRow;
        }

        public BlockingQueue<ProcessHolder<Holder, Item>> getItemSaverQueue() {
            return itemSaverQueue;
        }

    }

}
