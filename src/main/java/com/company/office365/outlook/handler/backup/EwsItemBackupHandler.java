package com.company.office365.outlook.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.handler.BulkProcess;
import com.company.core.handler.VoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.BackupUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RestUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.model.AbstractAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.EwsConfig;
import com.company.office365.outlook.data.EwsIdType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.util.CalendarWrapper;
import com.company.office365.outlook.util.ContactWrapper;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.MessageWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.ByteUtils;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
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
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.item.Contact;
import microsoft.exchange.webservices.data.core.service.item.ContactGroup;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.item.PostItem;
import microsoft.exchange.webservices.data.core.service.item.Task;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.misc.MapiTypeConverter;
import microsoft.exchange.webservices.data.misc.OutParam;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.GroupMemberCollection;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

/**
 * One instance handles one folder type. That type decides which folders are visited, which item
 * kinds are kept after each page, which kinds of unchanged blobs are predicted, and which progress
 * counters are updated.
 */
public class EwsItemBackupHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {

    /**
     * Hands saved messages to the four attachment saver tasks. The capacity of 200 limits how many
     * wrappers, each holding its EWS item, can wait between the main pass and the savers. The
     * queue is cleared when the main pass fails, so the savers are left with nothing queued.
     */
    private final BlockingQueue<MessageWrapper> attachmentSaverQueue = new LinkedBlockingQueue<>(200);
    /**
     * Hands saved calendar events to the four appointment saver tasks, with the same capacity of
     * 200 and the same clearing on failure as attachmentSaverQueue.
     */
    private final BlockingQueue<CalendarWrapper> appointmentSaverQueue = new LinkedBlockingQueue<>(200);
    /**
     * Passed to EwsUtil.getTypedItemId for every item id except contact groups, both in the folder
     * walk and when the savers and the photo reader bind an item again. The two-argument
     * constructor sets it to EwsIdType.EWS.
     */
    private final EwsIdType idType;
    private final PointRow pointRow;
    private final FolderType folderType;
    /**
     * Null until backupEwsItems fills it. Every filter that reads earlier rows depends on that
     * call having run first: removed-item probes, contact-group lookups and synthetic predictions.
     */
    private List<String> parentPointIds;   // current point + ancestors (restored cross-point scope)
    /**
     * Built from parentPointIds by dropping this point's id. When the chain holds only this point
     * the list is empty, and then the moved-item reconciliation in processMessages,
     * processCalendarEvents and processContacts does nothing, as does the group-member
     * reconciliation.
     */
    private List<String> ancestorPointIds; // strict ancestors only — used to reconcile moved items


    /**
     * Uses EwsIdType.EWS, so every typed id conversion in this handler uses that type.
     */
    public EwsItemBackupHandler(PointRow pointRow, FolderType folderType) {
        this(pointRow, folderType, EwsIdType.EWS);
    }

    public EwsItemBackupHandler(PointRow pointRow, FolderType folderType, EwsIdType idType) {
        this.pointRow = pointRow;
        this.folderType = folderType;
        this.idType = idType;
    }

    /**
     * The counters are started before the saver tasks exist and finished only after
     * completeSaveHandlers has waited for them. Attachment counts from the savers therefore fall
     * inside the started/finished window.
     */
    @Override
    protected void voidHandle() {
        // Shared by all eight saver tasks. While it is false they keep waiting on their queues;
        // completeSaveHandlers sets it once the main pass is over.
        AtomicBoolean finished = new AtomicBoolean(false);
        getDetailedInfoItems().started();
        getDetailedInfoAttachments().started();
        // Both saver pools start before any item is read, so the first page of messages can be
        // worked on while later pages are still being fetched.
        List<Future<?>> saveAttachmentHandlers = createSaveAttachmentHandlers(finished);
        List<Future<?>> saveAppointmentHandlers = createSaveAppointmentHandlers(finished);
        try {
            // The whole item pass runs through TransactionalProvider.wrap with this session
            // factory. The saver tasks run on their own threads through SessionUtil.async.
            TransactionalProvider.wrap((Runnable) this::backupEwsItems, getSessionFactory());
        } catch (Throwable th) {
            // On failure both queues are emptied before the exception is rethrown. The finally
            // block then waits only for work the savers have already taken, not for every queued
            // wrapper.
            EwsItemBackupHandler.this.attachmentSaverQueue.clear();
            EwsItemBackupHandler.this.appointmentSaverQueue.clear();
            throw CommonException.build(th);
        } finally {
            // Runs on success and on failure. It signals the savers to stop and blocks until their
            // futures complete; only then are the counters closed.
            completeSaveHandlers(finished, saveAttachmentHandlers, saveAppointmentHandlers);
            getDetailedInfoAttachments().finished();
            getDetailedInfoItems().finished();
        }
    }

    /**
     * Creates four identical tasks, named SaveMsgAtt_0 to SaveMsgAtt_3, that all poll
     * attachmentSaverQueue. The 100 goes to BulkProcess together with the queue and the finished
     * flag, and the base class calls process with lists of wrappers.
     */
    private List<Future<?>> createSaveAttachmentHandlers(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Future<?> f = SessionUtil.async(new BulkProcess<MessageWrapper>(getSessionFactory(), attachmentSaverQueue, finished, 100) {
                // Created when the anonymous task is constructed, so obtainEwsService runs on the
                // calling thread. Each task then uses this one service for every wrapper it
                // handles and shares it with no other task.
                private final ExchangeService exchangeService = obtainEwsService(null);

                @Override
                public void run() {
                    // The saver's own service is closed once its queue is done, on success or failure.
                    try (exchangeService) {
                        // super.run does the polling and calls process. The try-with-resources
                        // closes this task's service when that loop ends or throws.
                        super.run();
                    }
                }

                @Override
                protected void process(List<MessageWrapper> messageWrappers) {
                    for (MessageWrapper messageWrapper : messageWrappers) {
                        // Wrappers are handled one by one. backupEmailAttachments does its own
                        // retries and skip warnings and returns normally unless an error is one it
                        // does not retry.
                        backupEmailAttachments(messageWrapper, exchangeService);
                    }
                }
            }, "SaveMsgAtt_" + i);
            futures.add(f);
        }
        return futures;
    }

    /**
     * Same shape as createSaveAttachmentHandlers: four tasks named SaveEvtAtt_0 to SaveEvtAtt_3
     * drain appointmentSaverQueue into backupAppointmentAttachments, each with its own service.
     */
    private List<Future<?>> createSaveAppointmentHandlers(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Future<?> f = SessionUtil.async(new BulkProcess<CalendarWrapper>(getSessionFactory(), appointmentSaverQueue, finished, 100) {
                private final ExchangeService exchangeService = obtainEwsService(null);

                @Override
                public void run() {
                    // The saver's own service is closed once its queue is done, on success or failure.
                    try (exchangeService) {
                        super.run();
                    }
                }

                @Override
                protected void process(List<CalendarWrapper> calendarWrappers) {
                    for (CalendarWrapper calendarWrapper : calendarWrappers) {
                        backupAppointmentAttachments(calendarWrapper, exchangeService);
                    }
                }
            }, "SaveEvtAtt_" + i);
            futures.add(f);
        }
        return futures;
    }

    /**
     * The two pools are waited on one after the other, mail savers first. The finally block only
     * logs, so an exception thrown while waiting still reaches voidHandle's finally.
     */
    private void completeSaveHandlers(AtomicBoolean finished,
                                      List<Future<?>> saveAttachmentHandlers,
                                      List<Future<?>> saveAppointmentHandlers) {
        // Must be set before waiting. Without it the savers keep polling empty queues and the
        // waits below never return.
        finished.set(true);
        try {
            getSessionFactory().info("Waiting finished attachment saver...");
            ThreadUtils.waitCompleteFutures(saveAttachmentHandlers);
            getSessionFactory().info("Waiting finished appointment saver...");
            ThreadUtils.waitCompleteFutures(saveAppointmentHandlers);
        } finally {
            getSessionFactory().info("Finished attachment/appointment savers");
        }
    }

    /**
     * Main pass. It prepares previous backup data, resolves the point chain and processes removed
     * items. It then walks every folder of the point and afterwards either marks unseen rows
     * deleted (full scan) or predicts unchanged rows for a synthetic incremental stream backup.
     */
    private void backupEwsItems() {
        // Runs before any EWS item is read, for the messages, contacts and calendar events in this
        // folder type's folders.
        preparePreviousBackupInfo();
        getSessionFactory().info("Start processing removed items...");
        // Restored (cross-point) scope = current point + ancestors.
        parentPointIds = getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());
        // Strict ancestors only, for moved-item reconciliation.
        ancestorPointIds = parentPointIds.stream()
                .filter(n -> !Objects.equals(n, pointRow.getId()))
                .collect(Collectors.toList());
        // Returns true when the parent of an incremental point is older than 14 days or the
        // removed-item scan failed. A full backup point gets false here, because no recoverable
        // folders are listed for it.
        boolean fullScan = proceedRemovedItems();
        getSessionFactory().info("Finished processing removed items, go to backup items, fullScan=" + fullScan);
        // Folders are read 100 at a time. The offset is advanced right after each fetch, so offset
        // 0 is followed by 100, then 200, until an empty page ends the loop.
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(100);
        List<FolderRow> folderRows;
        do {
            folderRows = getSessionFactory().getDaoFactory().getFolderDao().getRecursiveFull(pointRow, daoCriteriaBuilder);
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
            for (FolderRow folderRow : folderRows) {
                // getRecursiveFull returns folders of every type for the point, so rows of other
                // folder types and folders already marked DELETE are passed over here.
                if (Objects.equals(folderRow.getType(), folderType) && !Objects.equals(folderRow.getStatus(), Status.DELETE)) {
                    // The owner user is loaded for every matching folder, because obtainEwsService
                    // and the calendar owner check work per user.
                    UserRow userRow = getSessionFactory().getDaoFactory().getUserDao().get(folderRow.getUserId());
                    backupEwsItems(folderRow, userRow, fullScan);
                }
            }
        } while (!folderRows.isEmpty());
        // After a full scan, OutlookUtil writes the rows not touched during the walk as deleted,
        // for all three item kinds whatever the folder type.
        if (fullScan) {
            OutlookUtil.writeRemainingMessagesAsDeleted(getSessionFactory(), pointRow);
            OutlookUtil.writeRemainingContactsAsDeleted(getSessionFactory(), pointRow);
            OutlookUtil.writeRemainingCalendarsAsDeleted(getSessionFactory(), pointRow);
        } else if (Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)
                && ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())
                && BackupUtil.isSyntheticType(getSessionFactory())) {
            /* Predict unchanged/not processed items for the synthetic backup */
            FolderRow folderFilter = new FolderRow();
            // Loads every folder row in the point chain, keyed by id, so each earlier item row
            // below can be checked against its folder's type.
            folderFilter.setColumnValue(7, parentPointIds);
            Map<String, FolderRow> folders = getSessionFactory().getDaoFactory().getFolderDao().getRows(folderFilter).stream().collect(Collectors.toMap(FolderRow::getId, Function.identity()));
            // Message blobs are predicted for MAIL and for the four mixed types that can hold any
            // item kind. Contacts and calendar events follow with the same four mixed types plus
            // their own type.
            if (Objects.equals(FolderType.MAIL, folderType)
                    || Objects.equals(FolderType.LITIGATION_HOLD, folderType)
                    || Objects.equals(FolderType.IN_PLACE, folderType)
                    || Objects.equals(FolderType.IN_PLACE_HOLD, folderType)
                    || Objects.equals(FolderType.PUBLIC_FOLDER, folderType)) {
                notifyNotChangedMessageBlobs(parentPointIds, folders);
            }
            if (Objects.equals(FolderType.CONTACT, folderType)
                    || Objects.equals(FolderType.LITIGATION_HOLD, folderType)
                    || Objects.equals(FolderType.IN_PLACE, folderType)
                    || Objects.equals(FolderType.IN_PLACE_HOLD, folderType)
                    || Objects.equals(FolderType.PUBLIC_FOLDER, folderType)) {
                notifyNotChangedContactBlobs(parentPointIds, folders);
            }
            if (Objects.equals(FolderType.CALENDAR, folderType)
                    || Objects.equals(FolderType.LITIGATION_HOLD, folderType)
                    || Objects.equals(FolderType.IN_PLACE, folderType)
                    || Objects.equals(FolderType.IN_PLACE_HOLD, folderType)
                    || Objects.equals(FolderType.PUBLIC_FOLDER, folderType)) {
                notifyNotChangedCalendarBlobs(parentPointIds, folders);
            }
        }
    }

    /**
     * Predict unchanged/not processed MessageRow blobs and notify the pipe.
     */
    private void notifyNotChangedMessageBlobs(List<String> pointIds, Map<String, FolderRow> folders) {
        // Rows are read 1000 per page through getRecursive, using the DELETE condition and the
        // point id list; the first empty page ends the loop.
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(1000);
        MessageRow messageRowFilter = new MessageRow();
        messageRowFilter.setColumnValue(22, Condition.create(Status.DELETE));
        messageRowFilter.setColumnValue(20, pointIds);
        List<MessageRow> messageRows;
        do {
            messageRows = getSessionFactory().getDaoFactory().getMessageDao().getRecursive(messageRowFilter, daoCriteriaBuilder);
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
            List<String> messageIds = new ArrayList<>();
            for (MessageRow messageRow : messageRows) {
                // Only rows stored by an earlier point, not marked DELETE and kept in a folder of
                // this handler's type are reported. Each one adds one to the processed message
                // count, and its id is collected so the attachment rows of the whole page can be
                // fetched in one query.
                if (!Objects.equals(messageRow.getPointId(), pointRow.getId())
                        && !Objects.equals(messageRow.getStatus(), Status.DELETE)
                        && Objects.equals(folderType, folders.get(messageRow.getFolderId()).getType())) {
                    messageIds.add(messageRow.getId());
                    getSessionFactory().getPipeProvider().fileNotChanged(messageRow, pointRow, BlobPrefix.OFFICE365_MAIL);
                    getSessionFactory().getDetailedMessages().getProcessedCount().incrementAndGet();
                }
            }
            // Attachments are looked up only when the page reported at least one message. Each
            // attachment row is reported as not changed under the mail-attachment prefix and
            // counted.
            if (!messageIds.isEmpty()) {
                MailAttachmentRow mailAttachmentFilter = new MailAttachmentRow();
                mailAttachmentFilter.setColumnValue(1, messageIds);
                List<MailAttachmentRow> mailAttachmentRows = getSessionFactory().getDaoFactory().getMailAttachmentDao().getRows(mailAttachmentFilter);
                for (MailAttachmentRow mailAttachmentRow : mailAttachmentRows) {
                    getSessionFactory().getPipeProvider().fileNotChanged(mailAttachmentRow, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                    getSessionFactory().getDetailedMessageAttachments().getProcessedCount().incrementAndGet();
                }
            }
        } while (!messageRows.isEmpty());
    }

    /**
     * Same paging and the same three conditions as the message variant, applied to contact rows.
     * Contacts have no attachment rows to follow.
     */
    private void notifyNotChangedContactBlobs(List<String> pointIds, Map<String, FolderRow> folders) {
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(1000);
        ContactRow contactRowFilter = new ContactRow();
        contactRowFilter.setColumnValue(15, Condition.create(Status.DELETE));
        contactRowFilter.setColumnValue(8, pointIds);
        List<ContactRow> contactRows;
        do {
            contactRows = getSessionFactory().getDaoFactory().getContactDao().getRecursive(contactRowFilter, daoCriteriaBuilder);
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
            for (ContactRow contactRow : contactRows) {
                if (!Objects.equals(contactRow.getPointId(), pointRow.getId())
                        && !Objects.equals(contactRow.getStatus(), Status.DELETE)
                        && Objects.equals(folderType, folders.get(contactRow.getFolderId()).getType())) {
                    getSessionFactory().getPipeProvider().fileNotChanged(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT);
                    // The photo blob is reported for every qualifying contact. This matches
                    // saveContactPhoto, which stores a photo blob, possibly empty, for every
                    // contact it saves.
                    getSessionFactory().getPipeProvider().fileNotChanged(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                    getSessionFactory().getDetailedContacts().getProcessedCount().incrementAndGet();
                }
            }
        } while (!contactRows.isEmpty());
    }

    /**
     * Mirrors the message variant for calendar rows. It collects the ids of the reported events so
     * their attachment rows can be reported as not changed under the event-attachment prefix.
     */
    private void notifyNotChangedCalendarBlobs(List<String> pointIds, Map<String, FolderRow> folders) {
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(1000);
        CalendarRow calendarRowFilter = new CalendarRow();
        calendarRowFilter.setColumnValue(20, Condition.create(Status.DELETE));
        calendarRowFilter.setColumnValue(8, pointIds);
        List<CalendarRow> calendarRows;
        do {
            calendarRows = getSessionFactory().getDaoFactory().getCalendarDao().getRecursive(calendarRowFilter, daoCriteriaBuilder);
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
            List<String> calendarIds = new ArrayList<>();
            for (CalendarRow calendarRow : calendarRows) {
                if (!Objects.equals(calendarRow.getPointId(), pointRow.getId())
                        && !Objects.equals(calendarRow.getStatus(), Status.DELETE)
                        && Objects.equals(folderType, folders.get(calendarRow.getFolderId()).getType())) {
                    calendarIds.add(calendarRow.getId());
                    getSessionFactory().getPipeProvider().fileNotChanged(calendarRow, pointRow, BlobPrefix.OFFICE365_EVENT);
                    getSessionFactory().getDetailedCalendars().getProcessedCount().incrementAndGet();
                }
            }
            if (!calendarIds.isEmpty()) {
                CalendarAttachmentRow calendarAttachmentFilter = new CalendarAttachmentRow();
                calendarAttachmentFilter.setColumnValue(1, calendarIds);
                List<CalendarAttachmentRow> calendarAttachmentRows = getSessionFactory().getDaoFactory().getCalendarAttachmentDao().getRows(calendarAttachmentFilter);
                for (CalendarAttachmentRow calendarAttachmentRow : calendarAttachmentRows) {
                    getSessionFactory().getPipeProvider().fileNotChanged(calendarAttachmentRow, pointRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
                    getSessionFactory().getDetailedCalendarAttachments().getProcessedCount().incrementAndGet();
                }
            }
        } while (!calendarRows.isEmpty());
    }

    /**
     * @return isFullScan
     */
    private boolean proceedRemovedItems() {
        // Only incremental points get folders to scan. IN_PLACE uses the archive recoverable
        // folders, the five mailbox types use the mailbox recoverable folders, and DeletedItems is
        // added for every type, PUBLIC_FOLDER included.
        List<WellKnownFolderName> wellKnownFolderNames = new ArrayList<>();
        if (Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
            if (Objects.equals(FolderType.IN_PLACE, folderType)) {
                wellKnownFolderNames.add(WellKnownFolderName.ArchiveRecoverableItemsPurges);
                wellKnownFolderNames.add(WellKnownFolderName.ArchiveRecoverableItemsDeletions);
            } else if (Objects.equals(FolderType.MAIL, folderType)
                    || Objects.equals(FolderType.CONTACT, folderType)
                    || Objects.equals(FolderType.CALENDAR, folderType)
                    || Objects.equals(FolderType.IN_PLACE_HOLD, folderType)
                    || Objects.equals(FolderType.LITIGATION_HOLD, folderType)) {
                wellKnownFolderNames.add(WellKnownFolderName.RecoverableItemsPurges);
                wellKnownFolderNames.add(WellKnownFolderName.RecoverableItemsDeletions);
            }
            wellKnownFolderNames.add(WellKnownFolderName.DeletedItems);
            PointRow pointFilter = new PointRow();
            // The local pointRow below is the parent point and hides the field for the rest of
            // this block; only its creation time is read.
            pointFilter.setId(pointRow.getParentId());
            PointRow pointRow = getSessionFactory().getDaoFactory().getPointDao().get(pointFilter);
            // 14 days is 1,209,600,000 ms. If the parent point was created 15 days ago, the
            // difference is larger than that and the method returns true at once. The recoverable
            // folders are then not scanned, and the caller runs a full scan.
            if (DatetimeUtils.nowMillis() - pointRow.getCreated().getTime() > TimeUnit.DAYS.toMillis(14)) {
                return true; // Late incremental backup
            }
        }
        // Reached with an empty list only for non-incremental points, which skip the scan and
        // report no full scan.
        if (wellKnownFolderNames.isEmpty()) {
            return false;
        }

        // An item seen in more than one scanned folder is handled once. Ids are compared after the
        // typed-id conversion below.
        Set<String> uniqueIds = new HashSet<>();
        long checkedItemsCount = 0;
        // One service serves the whole scan and is closed by try-with-resources. Any exception
        // inside, including one from a DAO call, ends the scan and causes a full scan.
        try (ExchangeService ewsService = obtainEwsService(null)) {
            for (WellKnownFolderName wellKnownFolderName : wellKnownFolderNames) {
                // offset counts every item of the current folder, handled or skipped, because each
                // path through the loop body adds one before moving on. It is written back into
                // the view after each page.
                int offset = 0;
                ItemView itemView = new ItemView(100, offset);
                // Besides the base first-class properties, only the PID_TAG_SEARCH_KEY binary
                // property is requested; its value is what gets matched against stored immutable
                // ids.
                itemView.setPropertySet(new PropertySet(PropertySet.getFirstClassProperties().getBasePropertySet(), new PropertyDefinitionBase[]{new ExtendedPropertyDefinition(OutlookUtil.PID_TAG_SEARCH_KEY, MapiPropertyType.Binary)}));
                FindItemsResults<Item> items;
                do {
                    items = ewsService.findItems(wellKnownFolderName, itemView);
                    // Counts every returned item for the log lines, including items skipped
                    // further down.
                    checkedItemsCount += items.getItems().size();
                    for (Item item : items.getItems()) {
                        getSessionFactory().isAborted();
                        // Items whose class EwsUtil does not allow for backup are never matched
                        // against stored rows.
                        if (!EwsUtil.allowBackupItem(item.getItemClass())) {
                            offset++;
                            continue;
                        }
                        // Contact groups keep their raw id, as in the folder walk, so their folder
                        // rows can be matched by external id.
                        if (!(item instanceof ContactGroup)) {
                            item.getId().setUniqueId(EwsUtil.getTypedItemId(item.getId().getUniqueId(), idType));
                        }
                        String id = item.getId().getUniqueId();
                        if (uniqueIds.contains(id)) {
                            offset++;
                            continue;
                        }
                        uniqueIds.add(id);
                        OutParam<Object> outParam = new OutParam<>();
                        // Items with no search-key value are passed over, since that value becomes
                        // the immutable id in the row filters below.
                        item.getExtendedProperties().tryGetValue(Object.class, new ExtendedPropertyDefinition(OutlookUtil.PID_TAG_SEARCH_KEY, MapiPropertyType.Binary), outParam);
                        Object raw = outParam.getParam();
                        if (raw == null) {
                            offset++;
                            continue;
                        }
                        String storeId = MapiTypeConverter.convertToString(MapiPropertyType.Binary, outParam.getParam());
                        if (StringUtils.notEmpty(storeId)) {
                            // Messages and post items found in DeletedItems are not checked here.
                            // Appointments and contacts are checked in every scanned folder.
                            if ((item instanceof PostItem || item instanceof EmailMessage)
                                    && !Objects.equals(WellKnownFolderName.DeletedItems, wellKnownFolderName)) {
                                // Finds non-deleted message rows anywhere in the point chain with
                                // this immutable id. Each one is then probed on the server by its
                                // own external id.
                                MessageRow messageFilter = new MessageRow();
                                messageFilter.setColumnValue(22, Condition.create(Status.DELETE));
                                messageFilter.setImmutableId(StringUtils.correctValue(storeId, "", OutlookUtil.MAX_IMMUTABLE_ID_LENGTH));
                                messageFilter.setColumnValue(20, parentPointIds);
                                List<MessageRow> messageRows = getSessionFactory().getDaoFactory().getMessageDao().getRows(messageFilter);
                                for (MessageRow messageRow : messageRows) {
                                    try {
                                        // Only ErrorItemNotFound marks the row deleted at this
                                        // point and saves it. A successful bind, or any other
                                        // service error code, leaves the row unchanged. Exception
                                        // types other than ServiceResponseException reach the
                                        // outer catch and end the scan with a full scan.
                                        ewsService.bindToItem(EwsUtil.convertToEwsId(messageRow.getExternalId()), PropertySet.getIdOnly());
                                    } catch (ServiceResponseException ex) {
                                        if (Objects.equals(ex.getErrorCode(), ServiceError.ErrorItemNotFound)) {
                                            OutlookUtil.processDeletedMessage(getSessionFactory(), pointRow, messageRow);
                                            getSessionFactory().getDaoFactory().getMessageDao().save(messageRow);
                                        }
                                    }
                                }
                            } else if (item instanceof Appointment) {
                                // Calendar rows, and contact rows after them, follow the same
                                // probe-and-mark sequence as messages, each with its own filter
                                // and DAO.
                                CalendarRow calendarFilter = new CalendarRow();
                                calendarFilter.setColumnValue(20, Condition.create(Status.DELETE));
                                calendarFilter.setImmutableId(StringUtils.correctValue(storeId, "", OutlookUtil.MAX_IMMUTABLE_ID_LENGTH));
                                calendarFilter.setColumnValue(8, parentPointIds);
                                List<CalendarRow> calendarRows = getSessionFactory().getDaoFactory().getCalendarDao().getRows(calendarFilter);
                                for (CalendarRow calendarRow : calendarRows) {
                                    try {
                                        ewsService.bindToItem(EwsUtil.convertToEwsId(calendarRow.getExternalId()), PropertySet.getIdOnly());
                                    } catch (ServiceResponseException ex) {
                                        if (Objects.equals(ex.getErrorCode(), ServiceError.ErrorItemNotFound)) {
                                            OutlookUtil.processDeletedCalendar(getSessionFactory(), pointRow, calendarRow);
                                            getSessionFactory().getDaoFactory().getCalendarDao().save(calendarRow);
                                        }
                                    }
                                }
                            } else if (item instanceof Contact) {
                                ContactRow contactFilter = new ContactRow();
                                contactFilter.setColumnValue(15, Condition.create(Status.DELETE));
                                contactFilter.setImmutableId(StringUtils.correctValue(storeId, "", OutlookUtil.MAX_IMMUTABLE_ID_LENGTH));
                                contactFilter.setColumnValue(8, parentPointIds);
                                List<ContactRow> contactRows = getSessionFactory().getDaoFactory().getContactDao().getRows(contactFilter);
                                for (ContactRow contactRow : contactRows) {
                                    try {
                                        ewsService.bindToItem(EwsUtil.convertToEwsId(contactRow.getExternalId()), PropertySet.getIdOnly());
                                    } catch (ServiceResponseException ex) {
                                        if (Objects.equals(ex.getErrorCode(), ServiceError.ErrorItemNotFound)) {
                                            OutlookUtil.processDeletedContact(getSessionFactory(), pointRow, contactRow);
                                            getSessionFactory().getDaoFactory().getContactDao().save(contactRow);
                                        }
                                    }
                                }
                            } else if (item instanceof ContactGroup) {
                                // A deleted contact group is matched to its CONTACT_GROUP folder
                                // row by raw external id. Among the chain's non-deleted matches,
                                // the row with the greatest id is used.
                                FolderRow folderFilter = new FolderRow();
                                folderFilter.setColumnValue(9, Condition.create(Status.DELETE));
                                folderFilter.setExternalId(item.getId().getUniqueId());
                                folderFilter.setType(FolderType.CONTACT_GROUP);
                                folderFilter.setColumnValue(7, parentPointIds);
                                FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().getRows(folderFilter).stream().max(Comparator.comparing(FolderRow::getId)).orElse(null);
                                if (Objects.nonNull(folderRow)) {
                                    // On a stream repository, every contact stored in that group
                                    // folder has its contact and photo blobs reported as removed
                                    // before the folder row is marked.
                                    if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                                        ContactRow contactFilter = new ContactRow();
                                        contactFilter.setFolderId(folderRow.getId());
                                        List<ContactRow> contactRows = getSessionFactory().getDaoFactory().getContactDao().getRows(contactFilter);
                                        for (ContactRow contactRow : contactRows) {
                                            getSessionFactory().getPipeProvider().fileRemoved(getSessionFactory().getDaoFactory().getFileDao().getFile(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT));
                                            getSessionFactory().getPipeProvider().fileRemoved(getSessionFactory().getDaoFactory().getFileDao().getFile(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO));
                                        }
                                    }
                                    folderRow.generateId(getSessionFactory());
                                    folderRow.setPointId(pointRow.getId());
                                    folderRow.setStatus(Status.DELETE);
                                    getSessionFactory().getDaoFactory().getFolderDao().save(folderRow);
                                }
                            }
                        }
                        // Reached by every item not skipped above, which keeps offset equal to the
                        // number of items read from this folder.
                        offset++;
                    }
                    // Moves the view past the page just read. After 100 items, the next findItems
                    // asks from offset 100.
                    itemView.setOffset(offset);
                } while (items.isMoreAvailable());
            }
        } catch (Exception ex) {
            // Any failure, even after part of the scan has succeeded, is swallowed and reported as
            // a full scan. Rows already marked deleted before the failure are not rolled back
            // here.
            CommonException.ignore(ex);
            getSessionFactory().info("Checked {} items during proceedRemovedItems, aborted", checkedItemsCount);
            return true;
        }
        getSessionFactory().info("Checked {} items during proceedRemovedItems, finished", checkedItemsCount);
        return false;
    }

    /**
     * Prepare previous backup info.
     */
    private void preparePreviousBackupInfo() {
        // Folder ids come from OutlookUtil.getFolderIds for this point and folder type. The same
        // list filters messages, contacts and calendar events.
        List<String> folderIds = OutlookUtil.getFolderIds(getSessionFactory(), pointRow, folderType);

        MessageRow messageFilter = new MessageRow();
        messageFilter.setColumnValue(3, folderIds);
        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, messageFilter, getSessionFactory().getDaoFactory().getMessageDao(), null);

        ContactRow contactFilter = new ContactRow();
        contactFilter.setColumnValue(7, folderIds);
        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, contactFilter, getSessionFactory().getDaoFactory().getContactDao(), null);

        CalendarRow calendarFilter = new CalendarRow();
        calendarFilter.setColumnValue(3, folderIds);
        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, calendarFilter, getSessionFactory().getDaoFactory().getCalendarDao(), null);

    }

    /**
     * Backs up one folder with one page loop per EWS config. After an error, each loop retries the
     * folder from the current view offset. Unless the config uses the CBT filter, the newest
     * last-modified time seen is then recorded as a DELTA_BY_LAST_MODIFIED point attribute of the
     * form folderId|millis.
     */
    protected void backupEwsItems(FolderRow folderRow, UserRow userRow, boolean fullScan) {
        getSessionFactory().info("Start backup items for folder: \"{}\"...", folderRow.getDisplayName());
        // Starting point for the delta, read by EwsUtil for this point and folder. It feeds both
        // the config list and the attribute written after each config.
        Date lastModifiedDate = EwsUtil.getLastModifiedDate(getSessionFactory(), pointRow, folderRow.getId());
        List<EwsConfig> configs = EwsUtil.getEwsConfigs(lastModifiedDate);
        // Outside a full scan, the last config is dropped when there is more than one. A single
        // config always runs.
        if (!fullScan && configs.size() > 1) {
            configs.remove(configs.size() - 1);
        }
        for (EwsConfig config : configs) {
            // The view lives outside the retry loop, so a retry resumes at the offset reached so
            // far, with whatever page size the error handling left.
            ItemView itemView = new ItemView(config.getLimit(), 0);
            itemView.setPropertySet(PropertySet.getFirstClassProperties());
            // Both counters count errors since the last successful page and are reset to 0 after
            // each such page.
            int attempts = 0;
            int serverBusyErrorCount = 0;
            while (true) {
                // New lists are created on every pass through the retry loop, so nothing collected
                // by a failed attempt is carried into the next.
                List<Message> messages = new ArrayList<>();
                List<MessageWrapper> messageWrappers = new ArrayList<>();
                List<Calendar> calendars = new ArrayList<>();
                List<CalendarWrapper> calendarWrappers = new ArrayList<>();
                List<com.company.office365.outlook.gate.model.item.Contact> contacts = new ArrayList<>();
                List<ContactWrapper> contactWrappers = new ArrayList<>();
                getSessionFactory().isAborted();
                // Each attempt opens a new per-user service. The value passed to
                // getTimeoutByAttempt is 5 plus the number of failed attempts so far.
                try (ExchangeService service = obtainEwsService(userRow)) {
                    service.setTimeout(getTimeoutByAttempt(5 + attempts));
                    FindItemsResults<Item> items;
                    FolderId folderId;
                    // A CONTACT_GROUP handler binds the group stored in the folder row and backs
                    // up its members directly; no items are searched.
                    if (Objects.equals(FolderType.CONTACT_GROUP, folderType)) {
                        ContactGroup contactGroup = ContactGroup.bind(service, EwsUtil.convertToEwsId(folderRow.getExternalId()));
                        processContactList(contactGroup, folderRow, false);
                    } else {
                        // The folder row whose external id is "notes" maps to the well-known Notes
                        // folder instead of a bound id.
                        if (Objects.equals(folderRow.getExternalId(), "notes")) {
                            folderId = FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Notes);
                        } else if (Objects.equals(FolderType.CALENDAR, folderType)) {
                            // Calendar folders are first looked up through the folder gate to read
                            // their owner and default flag. A missing owner is replaced by an
                            // empty EmailAddress before the comparison.
                            Folder folder = getSessionFactory().getGateFactory().getFolderGate().get(Office365Util.createCriteriaV1(StringUtils.joinPath("users", userRow.getExternalId(), "calendars", folderRow.getExternalId())));
                            EmailAddress owner = CommonUtils.valueOrDefault(folder.getOwner(), new EmailAddress());
                            if (Objects.equals(owner.getAddress(), userRow.getPrincipalName())) { // skip calendars owned by another address
                                // The default calendar maps straight to the well-known Calendar
                                // folder; other calendars are found by display name.
                                if (Objects.nonNull(folder.getDefaultCalendar()) && folder.getDefaultCalendar()) {
                                    folderId = FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Calendar);
                                } else {
                                    // A read-only non-default calendar ends the whole method, not
                                    // just this config, and no delta attribute is written.
                                    if (folderRow.isReadOnly()) {
                                        getSessionFactory().info("Skipping backup items for readonly folder: \"{}\"...", folderRow);
                                        return;
                                    }
                                    // The search by display name runs under Calendar first, then
                                    // the message folder root, then the mailbox root. The first
                                    // depth-first match wins, so two folders with the same name
                                    // resolve to whichever is found first.
                                    folderId = linkToEWSFolder(userRow, folderRow, FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Calendar));
                                    if (Objects.isNull(folderId)) {
                                        folderId = linkToEWSFolder(userRow, folderRow, FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.MsgFolderRoot));
                                    }
                                    if (Objects.isNull(folderId)) {
                                        folderId = linkToEWSFolder(userRow, folderRow, FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Root));
                                    }
                                }
                                if (Objects.isNull(folderId)) {
                                    getSessionFactory().info("Skipping backup items for unmapped to EWS folder: \"{}\"...", folderRow);
                                    return;
                                }
                            } else {
                                getSessionFactory().info("Skipping unowned folder \"{}\"...", folderRow);
                                return;
                            }
                        } else {
                            try {
                                // Other folder types are bound by their stored external id to
                                // check that the folder still exists. ErrorFolderNotFound returns
                                // from the method; any other error goes to the retry handling
                                // below.
                                microsoft.exchange.webservices.data.core.service.folder.Folder folder = service.bindToFolder(FolderId.getFolderIdFromString(EwsUtil.convertToEwsId(folderRow.getExternalId()).getUniqueId()), PropertySet.getIdOnly());
                                folderId = folder.getId();
                            } catch (Exception ex) {
                                if (ex instanceof ServiceResponseException) {
                                    ServiceError errorCode = ((ServiceResponseException) ex).getErrorCode();
                                    if (Objects.equals(ServiceError.ErrorFolderNotFound, errorCode)) {
                                        getSessionFactory().info("Skip {} \"{}\" folder", folderRow.getType(), folderRow.getDisplayName());
                                        return;
                                    }
                                }
                                throw ex;
                            }
                        }
                        do {
                            // Each call returns one page, starting at the view's offset with the
                            // view's page size, matched by the config's filter.
                            items = service.findItems(folderId, config.getFilter(), itemView);
                            // load all required property values for items
                            if (!config.isCbtFilter() && !items.getItems().isEmpty()) {
                                getSessionFactory().debug("Load all properties for \"{}\" items", items.getItems().size());
                                long start = DatetimeUtils.nowMillis();
                                service.loadPropertiesForItems(items, new PropertySet(PropertySet.getFirstClassProperties().getBasePropertySet(), new PropertyDefinitionBase[]{new ExtendedPropertyDefinition(4344, MapiPropertyType.String), new ExtendedPropertyDefinition(OutlookUtil.PR_FLAG_STATUS, MapiPropertyType.Integer), new ExtendedPropertyDefinition(OutlookUtil.PID_TAG_SEARCH_KEY, MapiPropertyType.Binary)}));
                                getSessionFactory().elapsed(start, "Loaded all properties for \"%s\"", items.getItems().size());
                            }
                            // An empty page ends this config even if an earlier page said more
                            // items were available.
                            if (items.getItems().isEmpty()) {
                                getSessionFactory().debug("No items found in {} \"{}\" folder with offset {}", folderRow.getType(), folderRow.getDisplayName(), itemView.getOffset());
                                break;
                            }
                            for (Item item : items.getItems()) {
                                getSessionFactory().isAborted();
                                // Every skipped item still moves the view offset forward by one,
                                // so the next page starts after it.
                                if (!EwsUtil.allowBackupItem(item.getItemClass())) {
                                    itemView.setOffset(itemView.getOffset() + 1);
                                    getSessionFactory().getSkippedItems().incrementAndGet();
                                    continue;
                                }
                                if (!(item instanceof ContactGroup)) {
                                    item.getId().setUniqueId(EwsUtil.getTypedItemId(item.getId().getUniqueId(), idType));
                                }
                                // The delta date moves forward only in non-CBT passes. It is taken
                                // from every item read, including items that the allow checks
                                // below then skip.
                                if (!config.isCbtFilter()) {
                                    lastModifiedDate = getLastModifiedDate(lastModifiedDate, item);
                                }
                                // A CBT pass builds message and event rows that hold only the
                                // external id. They exist to be matched by the filter calls
                                // further down and are never saved, because the process calls run
                                // only for non-CBT configs.
                                if (config.isCbtFilter()) {
                                    if ((item instanceof PostItem || item instanceof EmailMessage)) {
                                        MessageRow messageRow = new MessageRow();
                                        messageRow.setExternalId(item.getId().getUniqueId());
                                        MessageWrapper wrapper = new MessageWrapper();
                                        wrapper.setItem(messageRow);
                                        messageWrappers.add(wrapper);
                                    } else if (item instanceof Appointment) {
                                        CalendarRow calendarRow = new CalendarRow();
                                        calendarRow.setExternalId(item.getId().getUniqueId());
                                        CalendarWrapper wrapper = new CalendarWrapper();
                                        wrapper.setItem(calendarRow);
                                        calendarWrappers.add(wrapper);
                                    } else if (item instanceof Contact) {
                                        com.company.office365.outlook.gate.model.item.Contact contact = ApplicationContextProvider.getConversionService().convert(item, com.company.office365.outlook.gate.model.item.Contact.class);
                                        if (!OutlookUtil.allowBackupContact(contact)) {
                                            itemView.setOffset(itemView.getOffset() + 1);
                                            getSessionFactory().getSkippedItems().incrementAndGet();
                                            continue;
                                        }
                                        contacts.add(contact);
                                        ContactWrapper contactWrapper = ContactWrapper.wrap(getSessionFactory(), pointRow, folderRow.getId(), contact);
                                        contactWrapper.setContact((Contact) item);
                                        contactWrappers.add(contactWrapper);
                                    } else if (item instanceof ContactGroup) {
                                        FolderRow folderFilter = new FolderRow();
                                        folderFilter.setExternalId(item.getId().getUniqueId());
                                        folderFilter.setType(FolderType.CONTACT_GROUP);
                                        folderFilter.setParentId(folderRow.getId());
                                        folderFilter.setColumnValue(7, parentPointIds);
                                        Optional<FolderRow> optionalFolderContactGroup = getSessionFactory().getDaoFactory().getFolderDao().getRows(folderFilter).stream().max(Comparator.comparing(FolderRow::getId));
                                        if (optionalFolderContactGroup.isPresent()) {
                                            FolderRow folderContactGroup = optionalFolderContactGroup.get();
                                            processContactList((ContactGroup) item, folderContactGroup, false);
                                        }
                                    }
                                } else if (item instanceof PostItem) {
                                    PostItem postItem = (PostItem) item;
                                    Message message = ApplicationContextProvider.getConversionService().convert(item, Message.class);
                                    if (!OutlookUtil.allowBackupMessage(message)) {
                                        itemView.setOffset(itemView.getOffset() + 1);
                                        getSessionFactory().getSkippedItems().incrementAndGet();
                                        continue;
                                    }
                                    messages.add(message);
                                    // Post items and email messages both become MessageWrapper.
                                    // The original EWS item stays on the wrapper so the attachment
                                    // saver can bind it again later.
                                    MessageWrapper wrapper = MessageWrapper.wrap(getSessionFactory(), pointRow, folderRow.getId(), false, message, false);
                                    wrapper.setPostItem(postItem);
                                    messageWrappers.add(wrapper);
                                } else if (item instanceof EmailMessage) {
                                    EmailMessage emailMessage = (EmailMessage) item;
                                    Message message = ApplicationContextProvider.getConversionService().convert(item, Message.class);
                                    if (!OutlookUtil.allowBackupMessage(message)) {
                                        itemView.setOffset(itemView.getOffset() + 1);
                                        getSessionFactory().getSkippedItems().incrementAndGet();
                                        continue;
                                    }
                                    messages.add(message);
                                    MessageWrapper wrapper = MessageWrapper.wrap(getSessionFactory(), pointRow, folderRow.getId(), false, message, false);
                                    wrapper.setEmailMessage(emailMessage);
                                    messageWrappers.add(wrapper);
                                } else if (item instanceof Appointment) {
                                    Appointment appointment = (Appointment) item;
                                    Calendar calendar = ApplicationContextProvider.getConversionService().convert(item, Calendar.class);
                                    if (!OutlookUtil.allowBackupCalendar(calendar)) {
                                        itemView.setOffset(itemView.getOffset() + 1);
                                        getSessionFactory().getSkippedItems().incrementAndGet();
                                        continue;
                                    }
                                    calendars.add(calendar);
                                    // Calendar wrappers also get the user and folder rows, and
                                    // keep the Appointment for backupAppointmentAttachments.
                                    CalendarWrapper wrapper = CalendarWrapper.wrap(getSessionFactory(), pointRow, userRow, folderRow, calendar);
                                    wrapper.setAppointment(appointment);
                                    calendarWrappers.add(wrapper);
                                } else if (item instanceof Contact) {
                                    Contact msContact = (Contact) item;
                                    com.company.office365.outlook.gate.model.item.Contact contact = ApplicationContextProvider.getConversionService().convert(item, com.company.office365.outlook.gate.model.item.Contact.class);
                                    if (!OutlookUtil.allowBackupContact(contact)) {
                                        itemView.setOffset(itemView.getOffset() + 1);
                                        getSessionFactory().getSkippedItems().incrementAndGet();
                                        continue;
                                    }
                                    contacts.add(contact);
                                    ContactWrapper contactWrapper = ContactWrapper.wrap(getSessionFactory(), pointRow, folderRow.getId(), contact);
                                    contactWrapper.setContact(msContact);
                                    contactWrappers.add(contactWrapper);
                                } else if (item instanceof ContactGroup) {
                                    // A contact group becomes a CONTACT_GROUP folder row under the
                                    // current folder. Its body becomes the description, and its
                                    // checksum is taken over
                                    // FolderBackupHandler.FOLDER_CHECKSUM_INDEXES.
                                    ContactGroup msContactGroup = (ContactGroup) item;
                                    FolderRow folderContactGroup = new FolderRow();
                                    folderContactGroup.generateId(getSessionFactory());
                                    folderContactGroup.setDescription(msContactGroup.getBody().toString());
                                    folderContactGroup.setDisplayName(StringUtils.correctValue(msContactGroup.getDisplayName(), "", OutlookUtil.MAX_FOLDER_NAME_LENGTH));
                                    folderContactGroup.setExternalId(item.getId().getUniqueId());
                                    folderContactGroup.setType(FolderType.CONTACT_GROUP);
                                    folderContactGroup.setParentId(folderRow.getId());
                                    folderContactGroup.setPointId(pointRow.getId());
                                    folderContactGroup.setUserId(userRow.getId());
                                    folderContactGroup.setStatus(Status.ACTIVE);
                                    folderContactGroup.setReadOnly(false);
                                    folderContactGroup.setChecksum(RowUtils.checksum(folderContactGroup, FolderBackupHandler.FOLDER_CHECKSUM_INDEXES));
                                    FolderRow folderFilter = new FolderRow();
                                    folderFilter.setExternalId(folderContactGroup.getExternalId());
                                    folderFilter.setType(FolderType.CONTACT_GROUP);
                                    folderFilter.setColumnValue(7, parentPointIds);
                                    // Existing rows for the same group anywhere in the chain
                                    // decide whether the new row is saved, takes over an existing
                                    // id, or is not saved at all.
                                    List<FolderRow> folderRows = getSessionFactory().getDaoFactory().getFolderDao().getRows(folderFilter);
                                    // Starts from the row with the greatest id. A DELETE row
                                    // written by this point under this folder is deleted from the
                                    // store, and the next row is examined. A row under this folder
                                    // gives its id to the new row and leaves the list non-empty,
                                    // so nothing is saved. A row under another folder clears the
                                    // list, so the new row is saved with its own id. Example: rows
                                    // 5 (active, same parent) and 9 (DELETE, this point, same
                                    // parent) give: 9 deleted, then id 5 reused.
                                    while (!folderRows.isEmpty()) {
                                        FolderRow savedFolderRow = folderRows.stream().max(Comparator.comparing(FolderRow::getId)).get();
                                        if (Objects.equals(savedFolderRow.getStatus(), Status.DELETE) && Objects.equals(savedFolderRow.getPointId(), pointRow.getId()) && Objects.equals(savedFolderRow.getParentId(), folderRow.getId())) {
                                            folderRows.remove(savedFolderRow);
                                            getSessionFactory().getDaoFactory().getFolderDao().delete(savedFolderRow);
                                        } else {
                                            if (Objects.equals(savedFolderRow.getParentId(), folderRow.getId())) {
                                                folderContactGroup.setId(savedFolderRow.getId());
                                            } else {
                                                folderRows.clear();
                                            }
                                            break;
                                        }
                                    }
                                    if (folderRows.isEmpty()) {
                                        getSessionFactory().getDaoFactory().getFolderDao().save(folderContactGroup);
                                    }
                                    // Runs after the save decision, so the description is written
                                    // onto whichever stored row now carries the group's id.
                                    // Members follow with loaded set to true, so
                                    // processContactList does not call load again.
                                    processContactGroupBody(folderContactGroup);
                                    processContactList(msContactGroup, folderContactGroup, true);
                                } else if (Objects.equals("IPM.AbchPerson", item.getItemClass())) {
                                    String skipReason = String.format("Skip item because EWS has no structure to handle this type: %s.", item.getItemClass());
                                    getSessionFactory().addWarning(NotificationService.ID.error390, new ExtendedInfo()
                                            .setLocation(getFullFolderPath(folderRow))
                                            .setInternalId(String.valueOf((itemView.getOffset() + 1)))
                                            .setDateTime(DateTime.now())
                                            .setSourceObject(CommonUtils.valueOrDefault(item.getSubject(), item.getId().getUniqueId()))
                                            .setSystemErrorCode(NotificationService.ID.error390.name())
                                            .setErrorDescription(skipReason));
                                    getSessionFactory().info(skipReason);
                                } else {
                                    // Task items get the same error390 warning and are skipped.
                                    // Any other unrecognised type throws
                                    // CommonException.unsupported, which reaches the catch below
                                    // as a non-EWS exception.
                                    if (!(item instanceof Task)) {
                                        getSessionFactory().info("Unknown type \"{}\" => \"{}\"", item.getClass(), item.getItemClass());
                                        throw CommonException.unsupported(item.getClass());
                                    } else {
                                        String skipReason = String.format("No handle for type \"%s\" => \"%s\". Skip item.", item.getClass(), item.getItemClass());
                                        getSessionFactory().addWarning(NotificationService.ID.error390, new ExtendedInfo()
                                                .setLocation(getFullFolderPath(folderRow))
                                                .setInternalId(String.valueOf((itemView.getOffset() + 1)))
                                                .setDateTime(DateTime.now())
                                                .setSourceObject(CommonUtils.valueOrDefault(item.getSubject(), item.getId().getUniqueId()))
                                                .setSystemErrorCode(NotificationService.ID.error390.name())
                                                .setErrorDescription(skipReason));
                                        getSessionFactory().info(skipReason);
                                    }
                                }
                                item.setBody(new MessageBody());
                                itemView.setOffset(itemView.getOffset() + 1);
                                // Adds one per handled item to the processed size; the savers add
                                // attachment sizes to the same counter later.
                                getSessionFactory().getProcessedSize().incrementAndGet();
                            }
                            // Single-kind folder types keep only their own kind. The four mixed
                            // types keep messages, contacts and events together.
                            if (Objects.equals(FolderType.MAIL, folderType)) {
                                contactWrappers.clear();
                                contacts.clear();
                                calendarWrappers.clear();
                                calendars.clear();
                            } else if (Objects.equals(FolderType.CONTACT, folderType)) {
                                calendarWrappers.clear();
                                calendars.clear();
                                messageWrappers.clear();
                                messages.clear();
                            } else if (Objects.equals(FolderType.CALENDAR, folderType)) {
                                contactWrappers.clear();
                                contacts.clear();
                                messageWrappers.clear();
                                messages.clear();
                            }
                            /* Optimization for incremental backups */
                            if (Objects.equals(BackupType.INCREMENTAL, pointRow.getType())) {
                                // In incremental points, unchanged items are removed from each
                                // wrapper list, and the rest are tagged MODIFY where a stored row
                                // already exists. The CBT flag makes each filter copy stored
                                // checksums onto the bare rows before comparing.
                                if (!messageWrappers.isEmpty()) {
                                    filterMessages(messageWrappers, folderRow, config.isCbtFilter());
                                }
                                if (!contactWrappers.isEmpty()) {
                                    filterContacts(contactWrappers, folderRow, config.isCbtFilter());
                                }
                                if (!calendarWrappers.isEmpty()) {
                                    filterCalendarEvents(calendarWrappers, folderRow, config.isCbtFilter());
                                }
                            }
                            // Save and go to attachments
                            if (!messageWrappers.isEmpty() || !messages.isEmpty()) {
                                if (!config.isCbtFilter()) {
                                    processMessages(messageWrappers, messages, fullScan);
                                }
                                messageWrappers.clear();
                                messages.clear();
                            }
                            if (!contactWrappers.isEmpty() || !contacts.isEmpty()) {
                                if (!config.isCbtFilter()) {
                                    processContacts(contactWrappers, contacts);
                                }
                                contactWrappers.clear();
                                contacts.clear();
                            }
                            if (!calendarWrappers.isEmpty() || !calendars.isEmpty()) {
                                if (!config.isCbtFilter()) {
                                    processCalendarEvents(calendarWrappers, calendars);
                                }
                                calendarWrappers.clear();
                                calendars.clear();
                            }
                            // A page size halved by the error handling is restored to the config
                            // limit after the next successful page.
                            if (itemView.getPageSize() < config.getLimit()) {
                                itemView.setPageSize(config.getLimit());
                            }
                            // A successful page resets both error counters, so the retry limits
                            // apply only to consecutive failures.
                            attempts = 0;
                            serverBusyErrorCount = 0;
                        } while (items.isMoreAvailable());
                    }
                } catch (Exception ex) {
                    // The latest EWS exception is stored in the session cache under EWS_EXCEPTION
                    // before any decision is made.
                    getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                    EwsUtil.throwIfEwsDisabled(ex);
                    boolean isRepeatableError = EwsUtil.isRepeatableError(ex);
                    // Errors that are neither ServiceResponseException nor ServiceRequestException
                    // are retried only while EwsUtil.isRepeatableError holds and the count allows.
                    // With a maximum of 20, attempts 0 through 20 pass the post-increment check,
                    // giving 21 retries before the folder failure is thrown.
                    if (!(ex instanceof ServiceResponseException) && !(ex instanceof ServiceRequestException)) {
                        if (attempts++ <= getMaxRetryCountAttempts() && isRepeatableError) {
                            CommonException.ignore(ex);
                            getSessionFactory().info("Retry attempt {} to get {} items, error: {}={}", attempts, folderRow.getType(), ex.getClass(), ex.getMessage());
                            // Prevent throttling
                            getSessionFactory().isAborted();
                            ThreadUtils.sleep(getEwsTimeoutByAttempt(attempts));
                            continue;
                        }
                        throw CommonException.build(ex, "Failed to backup %s items \"%s\"", folderRow.getType(), folderRow.getDisplayName());
                    }
                    // From here on the error came from EWS. For response errors, each detail entry
                    // is logged, skipping entries with a null key or value.
                    getSessionFactory().info("MS EWS error (on {} \"{}\" folder): {}={}", folderRow.getType(), folderRow.getDisplayName(), ex.getClass(), ex.getMessage());
                    if (ex instanceof ServiceResponseException) {
                        ServiceResponseException sre = (ServiceResponseException) ex;
                        getSessionFactory().info("Error: {}, ErrorCode: {}. ServiceResponse error details:", sre.getMessage(), sre.getErrorCode());
                        Map<String, String> errorDetails = sre.getResponse().getErrorDetails();
                        if (errorDetails != null) {
                            for (Map.Entry<String, String> entry : errorDetails.entrySet()) {
                                if (entry.getKey() != null && entry.getValue() != null) {
                                    getSessionFactory().info("{}: {}", entry.getKey(), entry.getValue());
                                }
                            }
                        }
                    }
                    // Starts from EwsUtil's verdict and is also set after repeated server-busy
                    // errors. Once set, the folder is skipped with a warning further down.
                    boolean needToSkipDiscoveryFolder = EwsUtil.needToSkipDiscoveryItem(ex);
                    if (!needToSkipDiscoveryFolder && ex instanceof ServiceResponseException) {
                        // Recognised by message text. The first and second busy errors each pause
                        // the run for 30 minutes and retry; the third sets the skip flag. The
                        // count goes back to 0 after any successful page.
                        boolean isServerIsBusyError = CommonUtils.valueOrEmpty(ex.getMessage()).contains("The server cannot service this request right now");
                        if (isServerIsBusyError && ++serverBusyErrorCount < 3) {
                            getSessionFactory().isAborted();
                            ThreadUtils.sleep(30, TimeUnit.MINUTES);
                            getSessionFactory().info("Stop backup process for 30 minutes, due to overloaded MS servers for backup folder: \"{}\"", folderRow.getDisplayName());
                            continue;
                        } else if (isServerIsBusyError) {
                            needToSkipDiscoveryFolder = true;
                        }
                    }
                    // Unlike the check above, this one uses or. A repeatable error keeps retrying
                    // past 20 attempts with no upper limit, while any other error is retried at
                    // most 21 times.
                    if (!needToSkipDiscoveryFolder && (attempts++ <= getMaxRetryCountAttempts() || isRepeatableError)) {
                        // Errors not listed here are retried unchanged after the pause from
                        // getEwsTimeoutByAttempt. An internal server error message, a
                        // ClassCastException cause, ErrorServerBusy or a ServiceRequestException
                        // goes to the page-size path below instead.
                        if (!ex.getMessage().contains("An internal server error occurred. The operation failed.")
                                && !EwsUtil.containClassCastExceptionCause(ex)
                                && !(ex instanceof ServiceResponseException && Objects.equals(ServiceError.ErrorServerBusy, ((ServiceResponseException) ex).getErrorCode()))
                                && !(ex instanceof ServiceRequestException)) {
                            CommonException.ignore(ex);
                            getSessionFactory().info("Endless repetition to backup {} items. {}", folderRow.getType(), ex.getMessage());
                            // Prevent throttling
                            getSessionFactory().isAborted();
                            ThreadUtils.sleep(getEwsTimeoutByAttempt(attempts));
                            continue;
                        }
                        // Page-size path: each such error halves the page until a single item is
                        // requested; the next failure skips that item with an error276 warning and
                        // restores the size. With a limit of 100 the sizes go 50, 25, 12, 6, 3, 1,
                        // and a failure at size 1 skips the item at the current offset.
                        if (itemView.getPageSize() <= 1) {
                            getSessionFactory().addWarning(NotificationService.ID.error276, new ExtendedInfo()
                                    .setLocation(getFullFolderPath(folderRow))
                                    .setInternalId(String.valueOf((itemView.getOffset() + 1)))
                                    .setDateTime(DateTime.now())
                                    .setSourceObject("")
                                    .setSystemErrorCode(NotificationService.ID.error276.name())
                                    .setErrorDescription(ex.getMessage()));
                            getSessionFactory().info("Skip item {} in {} \"{}\" folder", itemView.getOffset(), folderRow.getType(), folderRow.getDisplayName());
                            itemView.setOffset(itemView.getOffset() + 1);
                            getSessionFactory().getSkippedItems().incrementAndGet();
                            itemView.setPageSize(config.getLimit()); // restore pageSize
                        } else {
                            itemView.setPageSize(itemView.getPageSize() / 2);
                            getSessionFactory().info("Retry with decreased page size {} to backup {} items.", itemView.getPageSize(), folderRow.getType());
                        }
                        // Prevent throttling
                        getSessionFactory().isAborted();
                        ThreadUtils.sleep(getEwsTimeoutByAttempt(attempts));
                        continue;
                    }

                    // Reached when the folder is to be skipped or the retries have run out. It
                    // adds one error276 warning for the folder and one skipped item, and the break
                    // below ends the config.
                    getSessionFactory().addWarning(NotificationService.ID.error276, new ExtendedInfo()
                            .setLocation(getFullFolderPath(folderRow))
                            .setInternalId(folderRow.getExternalId())
                            .setDateTime(DateTime.now())
                            .setSourceObject("")
                            .setSystemErrorCode(NotificationService.ID.error276.name())
                            .setErrorDescription(ex.getMessage()));
                    getSessionFactory().info("Skip {} \"{}\" folder", folderRow.getType(), folderRow.getDisplayName());
                    getSessionFactory().getSkippedItems().incrementAndGet();
                }
                // Written after every non-CBT config, even when the folder was skipped, as long as
                // lastModifiedDate is after the epoch. The early returns above leave without
                // writing it. A folder "F1" with 12000 ms is stored as "F1|12000".
                if (!config.isCbtFilter() && lastModifiedDate.getTime() > 0) {
                    getSessionFactory().getDaoFactory().getPointAttributeDao().save(RepositoryUtil.createStringPointAttribute(getSessionFactory(), pointRow, AttributeCode.DELTA_BY_LAST_MODIFIED, String.join("|", folderRow.getId(), String.valueOf(lastModifiedDate.getTime()))));
                }
                // Without an error, or after a folder skip, each config runs once; only the
                // continue statements in the catch run it again.
                break;
            }
        }
    }

    /**
     * Moves the delta forward to one second past the item's last-modified time when that is later
     * than the current value. Example: with a current value of 5,000 ms, an item modified at 4,500
     * ms gives 5,500, which replaces it; an item at 3,000 ms gives 4,000, and the current value
     * stays.
     */
    private Date getLastModifiedDate(Date lastModifiedDate, Item item) throws ServiceLocalException {
        try {
            // add one second so that the next query won't retrieve items that have already been processed
            Date newLastModifiedDate = new Date(item.getLastModifiedTime().getTime() + Constants.MILLIS_IN_SECOND);
            if (newLastModifiedDate.after(lastModifiedDate)) {
                return newLastModifiedDate;
            } else {
                return lastModifiedDate;
            }
        } catch (Exception ex) { // some EWS items are returned without LastModifiedTime; skip them
            getSessionFactory().debug("EWS item claas={} (ID={}) doesn't have LastModifiedTime loaded/returned; skip; {}", item.getClass(), item.getId().getUniqueId(), ex.getMessage());
        }
        return lastModifiedDate;
    }

    /**
     * Depth-first search under folderId for a folder whose display name equals the folder row's.
     * Each level opens its own per-user service with a view of 100 folders, searches each child's
     * subtree before moving on, and returns null when nothing matches. A ServiceResponseException
     * whose message contains "Non IPM" counts as no match for that subtree; other errors are
     * rethrown.
     */
    private FolderId linkToEWSFolder(UserRow userRow, FolderRow folderRow, FolderId folderId) throws Exception {
        FolderView folderView = new FolderView(100, 0);
        try {
            try (ExchangeService service = obtainEwsService(userRow)) {
                service.setTimeout(getTimeoutByAttempt(5));
                FindFoldersResults folders;
                do {
                    folders = service.findFolders(folderId, folderView);
                    for (microsoft.exchange.webservices.data.core.service.folder.Folder folder : folders.getFolders()) {
                        if (Objects.equals(folder.getDisplayName(), folderRow.getDisplayName())) {
                            return folder.getId();
                        }
                        FolderId fid = linkToEWSFolder(userRow, folderRow, folder.getId());
                        if (Objects.nonNull(fid)) {
                            return fid;
                        }
                        // Counts the folders already examined on this level, so the next page
                        // starts after them.
                        folderView.setOffset(folderView.getOffset() + 1);
                    }
                } while (folders.isMoreAvailable());
                return null;
            }
        } catch (ServiceResponseException ex) {
            if (CommonUtils.valueOrEmpty(ex.getMessage()).contains("Non IPM")) {
                return null;
            }
            throw ex;
        }
    }

    /**
     * Removes wrappers whose row matches the last savepoint and, on synthetic stream repositories,
     * reports them as not changed. The remaining wrappers that already have a stored row are
     * tagged MODIFY. Finally, the stored rows kept for comparison are passed to
     * deleteTempLastSavepoint.
     */
    private void filterMessages(List<MessageWrapper> messageWrappers, FolderRow folderRow, boolean flag) {
        // Stored rows are fetched by the external ids of this page's wrappers.
        List<MessageRow> existsMessages = getSessionFactory().getDaoFactory().getMessageDao().getTempLastSavepoint(messageWrappers.stream().map(MessageWrapper::getItem).map(MessageRow::getExternalId).collect(Collectors.toList()));
        // In a CBT pass the wrapper rows hold only an external id, so each stored row's checksum
        // is copied onto its wrapper before comparing. This requires every returned stored row to
        // match a wrapper, or findFirst().get() throws.
        if (flag) {
            existsMessages.forEach(n -> {
                MessageWrapper wrapper = messageWrappers.stream().filter(w -> Objects.equals(n.getExternalId(), w.getItem().getExternalId())).findFirst().get();
                wrapper.getItem().setChecksum(n.getChecksum());
            });
        }
        getSessionFactory().info("Found \"{}\" messages!", existsMessages.size());
        // Stored rows marked DELETE or kept in another folder are not used for matching. A message
        // moved here from another folder therefore stays in the list and, having no stored match,
        // is not tagged MODIFY.
        existsMessages.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE) || !Objects.equals(n.getFolderId(), folderRow.getId()));
        getSessionFactory().info("Filtered result \"{}\" messages!", existsMessages.size());

        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            Iterator<MessageWrapper> iterator = messageWrappers.iterator();
            while (iterator.hasNext()) {
                MessageWrapper wrapper = iterator.next();
                // RowUtils.contains with index 21 decides "unchanged". In a synthetic backup, the
                // message and every attachment of the matching stored row are reported as not
                // changed. The wrapper is removed in either case, so it is not saved.
                if (RowUtils.contains(existsMessages, wrapper.getItem(), 21)) {
                    if (BackupUtil.isSyntheticType(getSessionFactory())) {
                        getSessionFactory().getPipeProvider().fileNotChanged(wrapper.getItem(), pointRow, BlobPrefix.OFFICE365_MAIL);
                        getSessionFactory().getDetailedMessages().getProcessedCount().incrementAndGet();
                        MailAttachmentRow mailAttachmentFilter = new MailAttachmentRow();
                        mailAttachmentFilter.setMessageId(existsMessages.stream().filter(n -> Objects.equals(n.getExternalId(), wrapper.getItem().getExternalId())).findFirst().get().getId());
                        List<MailAttachmentRow> mailAttachmentRows = getSessionFactory().getDaoFactory().getMailAttachmentDao().getRows(mailAttachmentFilter);
                        for (MailAttachmentRow mailAttachmentRow : mailAttachmentRows) {
                            getSessionFactory().getPipeProvider().fileNotChanged(mailAttachmentRow, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                            getSessionFactory().getDetailedMessageAttachments().getProcessedCount().incrementAndGet();
                        }
                    }
                    iterator.remove();
                }
            }
        } else if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
            messageWrappers.removeIf(n -> RowUtils.contains(existsMessages, n.getItem(), 21));
        } else {
            throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
        }
        getSessionFactory().info("Different checksum \"{}\" messages!", messageWrappers.size());
        OutlookUtil.showDifference(getSessionFactory(), getSessionFactory().getDaoFactory().getMessageDao(), existsMessages, messageWrappers, MessageBackupHandler.MESSAGE_CHECKSUM_INDEXES, 1);
        // For messages with same ids, but different checksums set status "MODIFY"
        messageWrappers.forEach(n -> {
            if (RowUtils.contains(existsMessages, n.getItem(), 1)) {
                n.getItem().setStatus(Status.MODIFY);
            }
        });
        // Runs last, after the MODIFY tagging has finished using the stored rows.
        getSessionFactory().getDaoFactory().getMessageDao().deleteTempLastSavepoint(existsMessages.stream().map(MessageRow::getId).collect(Collectors.toList()));
    }

    /**
     * Saves a page of changed messages. After the moved-item reconciliation, each message's blob,
     * row, body rows and recipient rows are stored, and the wrapper is queued for the attachment
     * savers.
     */
    private void processMessages(List<MessageWrapper> messageWrappers, List<Message> messages, boolean fullScan) {
        /*
          Messages moved or copied between folders keep the same immutable_id.
          Mark the superseded copies in all ancestor points that contain this immutable_id as deleted.
         */
        if (!messageWrappers.isEmpty() && !fullScan && !Objects.equals(FolderType.IN_PLACE_HOLD, folderType)) {
            List<String> immutableIds = messageWrappers.stream()
                    .map(MessageWrapper::getItem)
                    .filter(n -> !Objects.equals(n.getStatus(), Status.MODIFY))
                    .map(MessageRow::getImmutableId)
                    .filter(StringUtils::notEmpty)
                    .collect(Collectors.toList());
            // Nothing is queried when no immutable id remains or the point has no ancestors.
            if (!immutableIds.isEmpty() && !ancestorPointIds.isEmpty()) {
                MessageRow messageFilter = new MessageRow();
                messageFilter.setColumnValue(20, ancestorPointIds);
                messageFilter.setColumnValue(11, immutableIds);
                messageFilter.setColumnValue(22, Condition.create(Status.DELETE));
                List<MessageRow> messageRows = getSessionFactory().getDaoFactory().getMessageDao().getRecursiveByImmutableIds(messageFilter);
                messageRows.forEach(n -> OutlookUtil.processDeletedMessage(getSessionFactory(), pointRow, n));
                getSessionFactory().getDaoFactory().getMessageDao().saveTotal(messageRows);
                getSessionFactory().info("Reconciled moved messages: \"{}\" immutable ids, \"{}\" superseded locations marked deleted, chain \"{}\" points!", immutableIds.size(), messageRows.size(), ancestorPointIds.size());
            }
        }
        for (MessageWrapper messageWrapper : messageWrappers) {
            // The blob is written before the row and then dropped from the wrapper, so the queued
            // wrapper no longer holds the content while it waits.
            getSessionFactory().getDaoFactory().getFileDao().save(messageWrapper.getBlob(), pointRow, messageWrapper.getItem(), BlobPrefix.OFFICE365_MAIL);
            messageWrapper.setBlob(null);
            getSessionFactory().log("store blob", messageWrapper.getItem());
            getSessionFactory().getDaoFactory().getMessageDao().save(messageWrapper.getItem());
            messageWrapper.getBodyRows().forEach(n -> {
                ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n));
            });
            messageWrapper.getRecipientRows().forEach(n -> {
                ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n));
            });
            // Queued only after the row is saved, because backupEmailAttachments uses this row's
            // id as each attachment's message id.
            QueueUtils.offer(messageWrapper, attachmentSaverQueue);
        }
        getSessionFactory().info("Received: \"{}\" save \"{}\" messages!", messages.size(), messageWrappers.size());
    }

    /**
     * Stores every attachment of one message, binding the message again on each pass.
     * processedAttachmentIds survives retries, so after a failure the next pass skips attachments
     * already saved or skipped. The item counters go up once, when a pass gets through the whole
     * list.
     */
    private void backupEmailAttachments(MessageWrapper messageWrapper, ExchangeService exchangeService) {
        Set<String> processedAttachmentIds = new HashSet<>();
        boolean isInternalServerErrorAppeared = false;
        int attempts = 0;
        while (true) {
            getSessionFactory().isAborted();
            MailAttachmentRow attachmentRow = null;
            String itemClass = "";
            String itemAttachmentDetails = "";
            String attachmentIdInProcess = null;
            try {
                // Uses the email message when there is one, otherwise the post item; the folder
                // walk stored one of them on the wrapper.
                Item item = CommonUtils.valueOrDefault(messageWrapper.getEmailMessage(), messageWrapper::getPostItem);
                itemClass = item.getItemClass();
                exchangeService.setTimeout(getTimeoutByAttempt(5 + attempts));
                EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);
                // Each pass binds the item again, requesting only the Attachments property,
                // through the saver's own service and with a timeout that grows with the attempt
                // count.
                Item tempItem = exchangeService.bindToItem(EwsUtil.convertToEwsId(EwsUtil.getTypedItemId(item.getId().getUniqueId(), idType)), new PropertySet(new PropertyDefinitionBase[]{ItemSchema.Attachments}));
                AttachmentCollection attachments = tempItem.getAttachments();
                getSessionFactory().info("Email \"{}\" has {} attachments", item.getSubject(), attachments.getCount());

                for (Attachment msAttachment : attachments.getItems()) {
                    attachmentRow = null;
                    // Built before any call that can fail, so the error logs can describe the
                    // attachment that was being processed.
                    itemAttachmentDetails = String.format("Attachment: class=\"%s\", content=\"%s\", name=\"%s\", size=\"%s\" byte. ", msAttachment.getClass(), msAttachment.getContentType(), msAttachment.getName(), msAttachment.getSize());
                    attachmentIdInProcess = msAttachment.getId();
                    if (processedAttachmentIds.contains(attachmentIdInProcess)) {
                        continue;
                    }

                    com.company.office365.outlook.gate.model.item.Attachment<?> attachment = EwsUtil.loadFullAttInfo(getSessionFactory(), exchangeService, messageWrapper.getItem().getFolderId(), messageWrapper.getItem().getSubject(), msAttachment, false);
                    // A successful load clears the internal-error flag, so the skip rule below
                    // needs two internal server errors with no successful load between them.
                    isInternalServerErrorAppeared = false;
                    // A null result is recorded as processed and passed over, so later passes do
                    // not load it again.
                    if (Objects.isNull(attachment)) {
                        processedAttachmentIds.add(attachmentIdInProcess);
                        getSessionFactory().info("Skip null attachment, details: {}, for message \"{}\"", itemAttachmentDetails, messageWrapper.getItem().getSubject());
                        continue;
                    }

                    attachmentRow = ApplicationContextProvider.getConversionService().convert(attachment, MailAttachmentRow.class);
                    attachmentRow.generateId(getSessionFactory());
                    // Links the attachment to the saved message row. The attachment row's own id
                    // also serves as its file id.
                    attachmentRow.setMessageId(messageWrapper.getItem().getId());
                    attachmentRow.setFileId(attachmentRow.getId());

                    final byte[] bytes;
                    // Item attachments are stored as their MIME content. File attachments under 4
                    // MiB (4 × 1,048,576 = 4,194,304 bytes) are stored as the serialised
                    // attachment model, with Base64 content and the last-modified time, item,
                    // name, size and id cleared. Larger file attachments are stored as raw bytes.
                    if (msAttachment instanceof ItemAttachment) {
                        bytes = ((ItemAttachment) msAttachment).getItem().getMimeContent().getContent();
                    } else {
                        byte[] buff = ((FileAttachment) msAttachment).getContent();
                        if (attachmentRow.getSize() < 4 * 1048576) {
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
                    // The blob is written before the row goes to RowSaverProcess. An IOException
                    // is rethrown wrapped and reaches the catch below as a non-EWS exception.
                    try (ByteArrayInputStream is = new ByteArrayInputStream(bytes)) {
                        getSessionFactory().getDaoFactory().getFileDao().save(is, pointRow, attachmentRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                    }
                    catch(IOException ex) {
                        throw CommonException.build(ex);
                    }
                    ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), attachmentRow));
                    getDetailedInfoAttachments().getDiscoveredCount().incrementAndGet();
                    getDetailedInfoAttachments().getProcessedCount().incrementAndGet();
                    getDetailedInfoAttachments().getSavedCount().incrementAndGet();

                    // Recorded only after the blob and row are stored, so an error before this
                    // line makes the next pass try the attachment again.
                    processedAttachmentIds.add(msAttachment.getId());
                    getSessionFactory().info("Processed messages size: \"{}\", total: \"{}\"", ConverterUtils.formatSize(msAttachment.getSize()), getDetailedInfoItems().getSavedCount().get());
                    getSessionFactory().getProcessedSize().addAndGet(msAttachment.getSize());
                }
                // A message with no attachments adds its own size to the processed size instead,
                // read through CommonUtils.readValue with 1024 as the second argument.
                if (Objects.equals(attachments.getCount(), 0)) {
                    getSessionFactory().getProcessedSize().addAndGet(CommonUtils.readValue(item::getSize, 1024));
                }
            } catch (Exception ex) {
                getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                EwsUtil.throwIfEwsDisabled(ex);
                boolean isRepeatableError = EwsUtil.isRepeatableError(ex);
                // Non-EWS errors get up to 21 immediate retries, with no pause, while the error is
                // repeatable. Otherwise the exception propagates out of the saver's process call.
                if (!(ex instanceof ServiceResponseException) && !(ex instanceof ServiceRequestException)) {
                    if (attempts++ <= getMaxRetryCountAttempts() && isRepeatableError) {
                        getSessionFactory().info("Retry attempt to get message attachments." + "Email subject: \"{}\", email item class: \"{}\", attachment: {}, attempt: {}. Exception message: {}", messageWrapper.getItem().getSubject(), itemClass, itemAttachmentDetails, attempts, ex.getMessage());
                        continue;
                    }
                    throw CommonException.build(ex, "Failed to backup message attachments." + "Email subject: \"{}\", email item class: \"{}\", attachment: {}, attempt: {}. Exception message: {}", messageWrapper.getItem().getSubject(), itemClass, itemAttachmentDetails, attempts, ex.getMessage());
                }
                // Example: a first internal server error sets the flag and the pass is retried. If
                // the next pass fails the same way before any attachment loads, the flag is
                // cleared and the item is marked for skipping.
                boolean needToSkipDiscoveryItem = EwsUtil.needToSkipDiscoveryItem(ex);
                if (!needToSkipDiscoveryItem && ex.getMessage().contains("An internal server error occurred. The operation failed.")) {
                    if (!isInternalServerErrorAppeared) {
                        isInternalServerErrorAppeared = true;
                    } else {
                        isInternalServerErrorAppeared = false;
                        needToSkipDiscoveryItem = true;
                    }
                }
                // With the or, a repeatable error retries without limit, each time after the
                // getEwsTimeoutByAttempt pause; other errors stop after attempt 20.
                if (!needToSkipDiscoveryItem && (attempts++ <= getMaxRetryCountAttempts() || isRepeatableError)) {
                    CommonException.ignore(ex);
                    getSessionFactory().info("Endless repetition to backup message attachments. " + "Email subject: \"{}\", email item class: \"{}\", attachment: {}. Exception message: {}", messageWrapper.getItem().getSubject(), itemClass, itemAttachmentDetails, ex.getMessage());
                    ThreadUtils.sleep(getEwsTimeoutByAttempt(attempts));
                    continue;
                }
                // Out of retries or marked for skipping: an error276 warning names the folder
                // path, the subject and, when known, the attachment.
                FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(messageWrapper.getItem().getFolderId());
                String path = String.join("/", OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow), messageWrapper.getItem().getSubject());
                addSkipWarning(folderRow, path, messageWrapper.getItem().getExternalId(), messageWrapper.getItem().getSubject(), attachmentRow, ex.getMessage());
                // attachmentRow is set only after the attachment has been converted. A failure
                // while binding or in loadFullAttInfo leaves it null, and all remaining
                // attachments of the message are skipped. A later failure, while storing, skips
                // only that attachment, and the loop runs again for the rest.
                if (needToSkipDiscoveryItem && Objects.nonNull(attachmentRow)) {
                    processedAttachmentIds.add(attachmentIdInProcess);
                    getSessionFactory().info("Skip to backup message attachment: Email subject: \"{}\", email item class: \"{}\", attachment info: {}. Exception message: {}", messageWrapper.getItem().getSubject(), itemClass, itemAttachmentDetails, ex.getMessage());
                    continue;
                }
                getSessionFactory().info("Skip all message attachments for \"{}\". Exception message: {}", path, ex.getMessage());
                return;
            }
            // Reached only when a pass gets through every attachment; the early return for a
            // skipped message does not count it.
            getDetailedInfoItems().getProcessedCount().incrementAndGet();
            getDetailedInfoItems().getSavedCount().incrementAndGet();
            return;
        }
    }

    /**
     * Builds an error276 warning whose location and internal id are slash-joined paths. With an
     * attachment row, its name is added to the location and its external id to the internal id;
     * without one, the source object reads "Attachments of" plus the subject. Example: folder "F",
     * item "I" and attachment "A" give internal id "F/I/A".
     */
    private void addSkipWarning(FolderRow folderRow, String path, String itemExternalId, String itemSubject, AbstractAttachmentRow attachmentRow, String skipReason) {
        String internalId = String.join("/", folderRow.getExternalId(), itemExternalId);
        if (Objects.nonNull(attachmentRow)) {
            path = String.join("/", path, attachmentRow.getName());
            internalId = String.join("/", internalId, attachmentRow.getExternalId());
        }
        getSessionFactory().addWarning(NotificationService.ID.error276, new ExtendedInfo()
                .setLocation(path)
                .setInternalId(internalId)
                .setDateTime(DateTime.now())
                .setSourceObject(Objects.nonNull(attachmentRow) ? attachmentRow.getName() : "Attachments of " + itemSubject)
                .setSystemErrorCode(NotificationService.ID.error276.name())
                .setErrorDescription(skipReason));
    }

    /**
     * Calendar counterpart of filterMessages, with the same steps. Index 18 decides which events
     * are unchanged, and on synthetic stream repositories their event attachments are reported as
     * not changed.
     */
    private void filterCalendarEvents(List<CalendarWrapper> calendarWrappers, FolderRow folderRow, boolean flag) {
        List<CalendarRow> existsCalendars = getSessionFactory().getDaoFactory().getCalendarDao().getTempLastSavepoint(calendarWrappers.stream().map(CalendarWrapper::getItem).map(CalendarRow::getExternalId).collect(Collectors.toList()));
        if (flag) {
            existsCalendars.forEach(n -> {
                CalendarWrapper wrapper = calendarWrappers.stream().filter(w -> Objects.equals(n.getExternalId(), w.getItem().getExternalId())).findFirst().get();
                wrapper.getItem().setChecksum(n.getChecksum());
            });
        }
        getSessionFactory().info("Found \"{}\" calendar events!", existsCalendars.size());
        existsCalendars.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE) || !Objects.equals(n.getFolderId(), folderRow.getId()));
        getSessionFactory().info("Filtered result \"{}\" calendar events!", existsCalendars.size());

        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            Iterator<CalendarWrapper> iterator = calendarWrappers.iterator();
            while (iterator.hasNext()) {
                CalendarWrapper wrapper = iterator.next();
                if (RowUtils.contains(existsCalendars, wrapper.getItem(), 18)) {
                    if (BackupUtil.isSyntheticType(getSessionFactory())) {
                        getSessionFactory().getPipeProvider().fileNotChanged(wrapper.getItem(), pointRow, BlobPrefix.OFFICE365_EVENT);
                        getSessionFactory().getDetailedCalendars().getProcessedCount().incrementAndGet();
                        CalendarAttachmentRow calendarAttachmentFilter = new CalendarAttachmentRow();
                        calendarAttachmentFilter.setCalendarId(existsCalendars.stream().filter(n -> Objects.equals(n.getExternalId(), wrapper.getItem().getExternalId())).findFirst().get().getId());
                        List<CalendarAttachmentRow> calendarAttachmentRows = getSessionFactory().getDaoFactory().getCalendarAttachmentDao().getRows(calendarAttachmentFilter);
                        for (CalendarAttachmentRow calendarAttachmentRow : calendarAttachmentRows) {
                            getSessionFactory().getPipeProvider().fileNotChanged(calendarAttachmentRow, pointRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
                            getSessionFactory().getDetailedCalendarAttachments().getProcessedCount().incrementAndGet();
                        }
                    }
                    iterator.remove();
                }
            }
        } else if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
            calendarWrappers.removeIf(n -> RowUtils.contains(existsCalendars, n.getItem(), 18));
        } else {
            throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
        }

        getSessionFactory().info("Different checksum \"{}\" calendar events!", calendarWrappers.size());
        OutlookUtil.showDifference(getSessionFactory(), getSessionFactory().getDaoFactory().getCalendarDao(), existsCalendars, calendarWrappers, CalendarBackupHandler.CALENDAR_CHECKSUM_INDEXES, 1);
        // For calendar events with same ids, but different checksums set status "MODIFY"
        calendarWrappers.forEach(n -> {
            if (RowUtils.contains(existsCalendars, n.getItem(), 1)) {
                n.getItem().setStatus(Status.MODIFY);
            }
        });
        getSessionFactory().getDaoFactory().getCalendarDao().deleteTempLastSavepoint(existsCalendars.stream().map(CalendarRow::getId).collect(Collectors.toList()));
    }

    /**
     * Like processMessages, except that the moved-event reconciliation runs whenever the list is
     * non-empty, with no full-scan or IN_PLACE_HOLD exception. Attendee rows are saved in place of
     * recipients before the wrapper goes to appointmentSaverQueue.
     */
    private void processCalendarEvents(List<CalendarWrapper> calendarWrappers, List<Calendar> calendars) {
        if (!calendarWrappers.isEmpty()) {
            List<String> immutableIds = calendarWrappers.stream()
                    .map(CalendarWrapper::getItem)
                    .filter(n -> !Objects.equals(n.getStatus(), Status.MODIFY))
                    .map(CalendarRow::getImmutableId)
                    .filter(StringUtils::notEmpty)
                    .collect(Collectors.toList());
            if (!immutableIds.isEmpty() && !ancestorPointIds.isEmpty()) {
                CalendarRow calendarFilter = new CalendarRow();
                calendarFilter.setColumnValue(8, ancestorPointIds);
                calendarFilter.setColumnValue(10, immutableIds);
                calendarFilter.setColumnValue(20, Condition.create(Status.DELETE));
                List<CalendarRow> calendarRows = getSessionFactory().getDaoFactory().getCalendarDao().getRecursiveByImmutableIds(calendarFilter);
                calendarRows.forEach(n -> OutlookUtil.processDeletedCalendar(getSessionFactory(), pointRow, n));
                getSessionFactory().getDaoFactory().getCalendarDao().saveTotal(calendarRows);
                getSessionFactory().info("Reconciled moved calendar events: \"{}\" immutable ids, \"{}\" superseded locations marked deleted, chain \"{}\" points!", immutableIds.size(), calendarRows.size(), ancestorPointIds.size());
            }
        }
        // Blob first, then row. The wrapper is queued last, so backupAppointmentAttachments can
        // use the saved row's id as each attachment's calendar id.
        for (CalendarWrapper calendarWrapper : calendarWrappers) {
            getSessionFactory().getDaoFactory().getFileDao().save(calendarWrapper.getBlob(), pointRow, calendarWrapper.getItem(), BlobPrefix.OFFICE365_EVENT);
            calendarWrapper.setBlob(null);
            getSessionFactory().log("store blob", calendarWrapper.getItem());
            getSessionFactory().getDaoFactory().getCalendarDao().save(calendarWrapper.getItem());
            calendarWrapper.getBodyRows().forEach(n -> {
                ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n));
            });
            calendarWrapper.getAttendeeRows().forEach(n -> {
                ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n));
            });
            QueueUtils.offer(calendarWrapper, appointmentSaverQueue);
        }

        getSessionFactory().info("Received: \"{}\" save \"{}\" calendar events!", calendars.size(), calendarWrappers.size());
    }


    /**
     * Appointment counterpart of backupEmailAttachments with the same retry, internal-error and
     * skip rules. Here attachmentIdInProcess is declared outside the loop, so it keeps the id of
     * the last attachment started from one pass to the next.
     */
    private void backupAppointmentAttachments(CalendarWrapper calendarWrapper, ExchangeService exchangeService) {
        Set<String> processedAttachmentIds = new HashSet<>();
        boolean isInternalServerErrorAppeared = false;
        int attempts = 0;
        String attachmentIdInProcess = null;
        while (true) {
            getSessionFactory().isAborted();
            CalendarAttachmentRow attachmentRow = null;
            try {
                Item item = calendarWrapper.getAppointment();
                exchangeService.setTimeout(getTimeoutByAttempt(5 + attempts));
                EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);
                Item tempItem = exchangeService.bindToItem(EwsUtil.convertToEwsId(EwsUtil.getTypedItemId(item.getId().getUniqueId(), idType)), new PropertySet(new PropertyDefinitionBase[]{ItemSchema.Attachments}));
                AttachmentCollection attachments = tempItem.getAttachments();
                getSessionFactory().info("Appointment \"{}\" has {} attachments", item.getSubject(), attachments.getCount());

                for (Attachment msAttachment : attachments.getItems()) {
                    attachmentRow = null;
                    attachmentIdInProcess = msAttachment.getId();
                    if (processedAttachmentIds.contains(msAttachment.getId())) {
                        continue;
                    }

                    com.company.office365.outlook.gate.model.item.Attachment<?> attachment = EwsUtil.loadFullAttInfo(getSessionFactory(), exchangeService, calendarWrapper.getItem().getFolderId(), calendarWrapper.getItem().getSubject(), msAttachment, false);
                    isInternalServerErrorAppeared = false;
                    // A null attachment is passed over without adding its id to
                    // processedAttachmentIds, so every later pass for this appointment loads it
                    // again.
                    if (Objects.isNull(attachment)) {
                        continue;
                    }

                    attachmentRow = ApplicationContextProvider.getConversionService().convert(attachment, CalendarAttachmentRow.class);
                    attachmentRow.generateId(getSessionFactory());
                    attachmentRow.setCalendarId(calendarWrapper.getItem().getId());
                    attachmentRow.setFileId(attachmentRow.getId());

                    final byte[] bytes;
                    if (msAttachment instanceof ItemAttachment) {
                        bytes = ((ItemAttachment) msAttachment).getItem().getMimeContent().getContent();
                    } else {
                        byte[] buff = ((FileAttachment) msAttachment).getContent();
                        if (attachmentRow.getSize() < 4 * 1048576) {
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
                    }
                    catch(IOException ex) {
                        throw CommonException.build(ex);
                    }

                    ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), attachmentRow));
                    getDetailedInfoAttachments().getDiscoveredCount().incrementAndGet();
                    getDetailedInfoAttachments().getProcessedCount().incrementAndGet();
                    getDetailedInfoAttachments().getSavedCount().incrementAndGet();

                    processedAttachmentIds.add(msAttachment.getId());
                    getSessionFactory().info("Processed calendar events size: \"{}\", total: \"{}\"", ConverterUtils.formatSize(msAttachment.getSize()), getDetailedInfoItems().getSavedCount().get());
                    getSessionFactory().getProcessedSize().addAndGet(msAttachment.getSize());
                }
                if (Objects.equals(attachments.getCount(), 0)) {
                    getSessionFactory().getProcessedSize().addAndGet(CommonUtils.readValue(item::getSize, 1024));
                }
            } catch (Exception ex) {
                getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                EwsUtil.throwIfEwsDisabled(ex);
                boolean isRepeatableError = EwsUtil.isRepeatableError(ex);
                if (!(ex instanceof ServiceResponseException) && !(ex instanceof ServiceRequestException)) {
                    if (attempts++ <= getMaxRetryCountAttempts() && isRepeatableError) {
                        getSessionFactory().info("Retry attempt to get appointment attachments \"{}\" info {}", calendarWrapper.getItem().getSubject(), attempts);
                        continue;
                    }
                    throw CommonException.build(ex, "Failed to backup appointment attachments \"%s\"", calendarWrapper.getItem().getSubject());
                }
                boolean needToSkipDiscoveryItem = EwsUtil.needToSkipDiscoveryItem(ex);
                if (!needToSkipDiscoveryItem && ex.getMessage().contains("An internal server error occurred. The operation failed.")) {
                    if (!isInternalServerErrorAppeared) {
                        isInternalServerErrorAppeared = true;
                    } else {
                        isInternalServerErrorAppeared = false;
                        needToSkipDiscoveryItem = true;
                    }
                }
                if (!needToSkipDiscoveryItem && (attempts++ <= getMaxRetryCountAttempts() || isRepeatableError)) {
                    CommonException.ignore(ex);
                    getSessionFactory().info("Endless repetition to backup appointment attachments \"{}\". {}", calendarWrapper.getItem().getSubject(), ex.getMessage());
                    ThreadUtils.sleep(getEwsTimeoutByAttempt(attempts));
                    continue;
                }
                FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(calendarWrapper.getItem().getFolderId());
                String path = String.join("/", OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow), calendarWrapper.getItem().getSubject());
                addSkipWarning(folderRow, path, calendarWrapper.getItem().getExternalId(), calendarWrapper.getItem().getSubject(), attachmentRow, ex.getMessage());
                if (needToSkipDiscoveryItem && Objects.nonNull(attachmentRow)) {
                    processedAttachmentIds.add(attachmentIdInProcess);
                    getSessionFactory().info("Skip to backup appointment attachment: Appointment subject: \"{}\", attachment info: {}. Exception message: {}", calendarWrapper.getItem().getSubject(), attachmentRow, ex.getMessage());
                    continue;
                }
                getSessionFactory().info("Skip all appointment attachments for \"{}\". Exception message: {}", path, ex.getMessage());
                return;
            }
            getDetailedInfoItems().getProcessedCount().incrementAndGet();
            getDetailedInfoItems().getSavedCount().incrementAndGet();
            return;
        }
    }


    /**
     * Contact counterpart of filterMessages, with index 9 deciding which contacts are unchanged.
     * Not-changed reports cover the contact blob and the photo blob, with no attachment lookup.
     */
    private void filterContacts(List<ContactWrapper> contactWrappers, FolderRow folderRow, boolean flag) {
        List<ContactRow> existsContacts = getSessionFactory().getDaoFactory().getContactDao().getTempLastSavepoint(contactWrappers.stream().map(ContactWrapper::getItem).map(ContactRow::getExternalId).collect(Collectors.toList()));
        if (flag) {
            existsContacts.forEach(n -> {
                ContactWrapper wrapper = contactWrappers.stream().filter(w -> Objects.equals(n.getExternalId(), w.getItem().getExternalId())).findFirst().get();
                wrapper.getItem().setChecksum(n.getChecksum());
            });
        }
        getSessionFactory().info("Found \"{}\" contacts!", existsContacts.size());
        existsContacts.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE) || !Objects.equals(n.getFolderId(), folderRow.getId()));
        getSessionFactory().info("Filtered result \"{}\" contacts!", existsContacts.size());

        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            Iterator<ContactWrapper> iterator = contactWrappers.iterator();
            while (iterator.hasNext()) {
                ContactWrapper wrapper = iterator.next();
                if (RowUtils.contains(existsContacts, wrapper.getItem(), 9)) {
                    // Unchanged contacts in a CONTACT_GROUP folder are still removed from the
                    // list, but nothing is reported for them.
                    if (BackupUtil.isSyntheticType(getSessionFactory()) && !Objects.equals(folderRow.getType(), FolderType.CONTACT_GROUP)) {
                        getSessionFactory().getPipeProvider().fileNotChanged(wrapper.getItem(), pointRow, BlobPrefix.OFFICE365_CONTACT);
                        getSessionFactory().getDetailedContacts().getProcessedCount().incrementAndGet();
                        getSessionFactory().getPipeProvider().fileNotChanged(wrapper.getItem(), pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                    }
                    iterator.remove();
                }
            }
        } else if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
            contactWrappers.removeIf(n -> RowUtils.contains(existsContacts, n.getItem(), 9));
        } else {
            throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
        }

        getSessionFactory().info("Different checksum \"{}\" contacts!", contactWrappers.size());
        OutlookUtil.showDifference(getSessionFactory(), getSessionFactory().getDaoFactory().getContactDao(), existsContacts, contactWrappers, ContactBackupHandler.CONTACT_CHECKSUM_INDEXES, 1);
        // For contacts with same ids, but different checksums set status "MODIFY"
        contactWrappers.forEach(n -> {
            if (RowUtils.contains(existsContacts, n.getItem(), 1)) {
                n.getItem().setStatus(Status.MODIFY);
            }
        });
        getSessionFactory().getDaoFactory().getContactDao().deleteTempLastSavepoint(existsContacts.stream().map(ContactRow::getId).collect(Collectors.toList()));
    }

    /**
     * Saves changed contacts. It reconciles moved contacts and stores each blob and photo, then
     * saves all rows in one saveTotal call and adds their summed sizes to the processed size.
     * Contacts are never queued; the photo is the only attachment handled for them.
     */
    private void processContacts(List<ContactWrapper> contactWrappers, List<com.company.office365.outlook.gate.model.item.Contact> contacts) {
        if (!contactWrappers.isEmpty()) {
            List<String> immutableIds = contactWrappers.stream()
                    .map(ContactWrapper::getItem)
                    .filter(n -> !Objects.equals(n.getStatus(), Status.MODIFY))
                    .map(ContactRow::getImmutableId)
                    .filter(StringUtils::notEmpty)
                    .collect(Collectors.toList());
            if (!immutableIds.isEmpty() && !ancestorPointIds.isEmpty()) {
                ContactRow contactFilter = new ContactRow();
                contactFilter.setColumnValue(8, ancestorPointIds);
                contactFilter.setColumnValue(4, immutableIds);
                contactFilter.setColumnValue(15, Condition.create(Status.DELETE));
                List<ContactRow> contactRows = getSessionFactory().getDaoFactory().getContactDao().getRecursiveByImmutableIds(contactFilter);
                // Stored rows whose folder is a CONTACT_GROUP, or whose folder row is not found,
                // are left out of the reconciliation.
                if (!contactRows.isEmpty()) {
                    FolderRow folderFilter = new FolderRow();
                    folderFilter.setColumnValue(0, contactRows.stream().map(ContactRow::getFolderId).collect(Collectors.toList()));
                    Map<String, FolderRow> folderMapRows = getSessionFactory().getDaoFactory().getFolderDao().getRows(folderFilter).stream().collect(Collectors.toMap(FolderRow::getId, Function.identity()));
                    contactRows.removeIf(n -> {
                        FolderRow folderRow = folderMapRows.get(n.getFolderId());
                        return Objects.isNull(folderRow) || Objects.equals(folderRow.getType(), FolderType.CONTACT_GROUP);
                    });
                }
                contactRows.forEach(n -> OutlookUtil.processDeletedContact(getSessionFactory(), pointRow, n));
                getSessionFactory().getDaoFactory().getContactDao().saveTotal(contactRows);
                getSessionFactory().info("Reconciled moved contacts: \"{}\" immutable ids, \"{}\" superseded locations marked deleted, chain \"{}\" points!", immutableIds.size(), contactRows.size(), ancestorPointIds.size());
            }
        }
        for (ContactWrapper contactWrapper : contactWrappers) {
            // For each contact the blob is saved and dropped from the wrapper, then
            // saveContactPhoto stores the photo blob; the rows themselves are saved after the
            // loop.
            getSessionFactory().getDaoFactory().getFileDao().save(contactWrapper.getBlob(), pointRow, contactWrapper.getItem(), BlobPrefix.OFFICE365_CONTACT);
            contactWrapper.setBlob(null);
            saveContactPhoto(contactWrapper);
            getSessionFactory().log("store blob", contactWrapper.getItem());
            // Contact counters go up here, one per contact, whereas message and event counters go
            // up in the savers.
            getDetailedInfoItems().getProcessedCount().incrementAndGet();
            getDetailedInfoItems().getSavedCount().incrementAndGet();
        }

        getSessionFactory().info("Received: \"{}\" save \"{}\" contacts!", contacts.size(), contactWrappers.size());
        getSessionFactory().getDaoFactory().getContactDao().saveTotal(contactWrappers.stream().map(ContactWrapper::getItem).collect(Collectors.toList()));
        long processedSize = contactWrappers.stream().mapToLong(n -> n.getItem().getSize()).sum();
        getSessionFactory().info("Processed contacts size: \"{}\", count: \"{}\", total: \"{}\"", ConverterUtils.formatSize(processedSize), contactWrappers.size(), getDetailedInfoItems().getSavedCount().get());
        getSessionFactory().getProcessedSize().addAndGet(processedSize);
    }

    /**
     * Stores the contact's photo blob. The first FileAttachment marked as the contact photo that
     * has content is loaded and saved, and the method returns. In every other case, an empty byte
     * array is saved under the photo prefix, so every saved contact ends up with a photo blob.
     * Those cases are: no EWS contact on the wrapper (as with group members), no photo, or an
     * error.
     */
    private void saveContactPhoto(ContactWrapper contactWrapper) {
        // Opens a new service for each contact through EwsUtil.getEwsService directly, with the
        // timeout for attempt 5.
        try (ExchangeService exchangeService = EwsUtil.getEwsService(getSessionFactory(), null)) {
            if (Objects.nonNull(contactWrapper.getContact())) {
                Contact contact = contactWrapper.getContact();
                exchangeService.setTimeout(RestUtil.getTimeoutByAttempt(5));
                EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);
                Item tempItem = exchangeService.bindToItem(EwsUtil.convertToEwsId(EwsUtil.getTypedItemId(contact.getId().getUniqueId(), idType)), new PropertySet(new PropertyDefinitionBase[]{ItemSchema.Attachments}));
                AttachmentCollection attachments = tempItem.getAttachments();
                for (Attachment msAttachment : attachments.getItems()) {
                    if (msAttachment instanceof FileAttachment) {
                        FileAttachment fileAttachmentForPhoto = (FileAttachment) msAttachment;
                        if (fileAttachmentForPhoto.isContactPhoto()) {
                            msAttachment.load();
                            byte[] bytes = fileAttachmentForPhoto.getContent();
                            if (Objects.nonNull(bytes)) {
                                try (ByteArrayInputStream is = new ByteArrayInputStream(bytes)) {
                                    getSessionFactory().getDaoFactory().getFileDao().save(is, pointRow, contactWrapper.getItem(), BlobPrefix.OFFICE365_CONTACT_PHOTO);
                                }
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A failure only adds an error276 warning; the backup continues. Its location is the
            // folder path, then the contact's display name or external id, then "photo".
            CommonException.ignore(ex);
            String sourceObject = CommonUtils.valueOrDefault(contactWrapper.getItem().getDisplayName(), contactWrapper.getItem().getExternalId());
            FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(contactWrapper.getItem().getFolderId());
            getSessionFactory().addWarning(NotificationService.ID.error276, new ExtendedInfo()
                    .setLocation(String.join("/", OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow), sourceObject, "photo"))
                    .setInternalId(contactWrapper.getItem().getExternalId())
                    .setDateTime(DateTime.now())
                    .setSourceObject(sourceObject)
                    .setSystemErrorCode(NotificationService.ID.error276.name())
                    .setErrorDescription(ex.getMessage()));
        }
        getSessionFactory().getDaoFactory().getFileDao().save("".getBytes(), pointRow, contactWrapper.getItem(), BlobPrefix.OFFICE365_CONTACT_PHOTO);
    }

    /**
     * Copies the description onto the stored folder row that has the group's id, updating it with
     * the filter columns that RowUtils.buildColumns builds for index 0. If no row with that id
     * exists, nothing is written.
     */
    private void processContactGroupBody(FolderRow folderContactGroup) {
        FolderRow dbFolder = getSessionFactory().getDaoFactory().getFolderDao().get(folderContactGroup.getId());
        if (dbFolder == null)
            return;
        dbFolder.setDescription(folderContactGroup.getDescription());
        getSessionFactory().getDaoFactory().getFolderDao().update(dbFolder, DaoCriteria.newBuilder().setFilterColumns(RowUtils.buildColumns(FolderRow.class, 0)).build());
    }

    /**
     * Backs up a contact group's members as contacts of the group's folder row. Each member
     * becomes a contact with the member key as id, the address name as display name and a single
     * email address. In incremental points, members are filtered against the last savepoint, and
     * stored members no longer present are marked deleted before the rest are saved.
     */
    private void processContactList(ContactGroup contactGroup, FolderRow folderRow, boolean loaded) throws Exception {
        // loaded is false when the group came from a bind or a CBT pass, and true when the non-CBT
        // folder walk has already loaded its properties.
        if (!loaded) {
            getSessionFactory().debug("Load contact group \"{}\" \"{}\" {}", contactGroup.getId().getUniqueId(), contactGroup.getDisplayName(), ConverterUtils.formatSize(contactGroup.getSize()));
            long start = DatetimeUtils.nowMillis();
            contactGroup.load();
            getSessionFactory().elapsed(start, "Loaded contact group \"%s\"", contactGroup.getId().getUniqueId());
        }
        GroupMemberCollection members = contactGroup.getMembers();
        List<com.company.office365.outlook.gate.model.item.Contact> contacts = members.getItems().stream().map(n -> {
            EmailAddress emailAddress = new EmailAddress();
            emailAddress.setName(n.getAddressInformation().getName());
            emailAddress.setAddress(n.getAddressInformation().getAddress());
            ArrayList<EmailAddress> emailAddresses = new ArrayList<>();
            emailAddresses.add(emailAddress);
            com.company.office365.outlook.gate.model.item.Contact memberContact = new com.company.office365.outlook.gate.model.item.Contact();
            memberContact.setId(n.getKey());
            memberContact.setDisplayName(n.getAddressInformation().getName());
            memberContact.setEmailAddresses(emailAddresses);
            return memberContact;
        }).collect(Collectors.toList());
        List<ContactWrapper> contactWrappers = new ArrayList<>();
        for (com.company.office365.outlook.gate.model.item.Contact contact : contacts) {
            ContactWrapper contactWrapper = ContactWrapper.wrap(getSessionFactory(), pointRow, folderRow.getId(), contact);
            contactWrappers.add(contactWrapper);
        }
        if (pointRow.getType() == BackupType.INCREMENTAL) {
            // Capture the current member set before filterContacts() removes unchanged members from contactWrappers.
            Set<String> currentExternalIds = contactWrappers.stream().map(ContactWrapper::getItem)
                    .map(ContactRow::getExternalId).collect(Collectors.toSet());
            filterContacts(contactWrappers, folderRow, false);
            // Members are compared only against stored rows of the strict ancestor points.
            removeGroupMembersNoLongerPresent(folderRow, currentExternalIds, ancestorPointIds);
        }
        processContacts(contactWrappers, contacts);
    }

    /**
     * Reconcile Contact Group membership for incremental backups: any contact stored into this Contact Group
     * folder in the given points that is no longer a current member is marked DELETE at this point.
     */
    void removeGroupMembersNoLongerPresent(FolderRow folderRow, Set<String> currentExternalIds, List<String> sourcePointIds) {
        // An empty point list leaves nothing earlier to compare against.
        if (sourcePointIds.isEmpty()) {
            return;
        }
        // A single member without an external id stops the reconciliation for this group with a
        // warning, so no member is marked deleted in that run.
        if (currentExternalIds.stream().anyMatch(StringUtils::isEmpty)) {
            getSessionFactory().warn("Skip removed Contact Group member reconciliation for \"{}\": a current member has no identifier.", folderRow.getDisplayName());
            return;
        }
        ContactRow contactFilter = new ContactRow();
        contactFilter.setFolderId(folderRow.getId());
        contactFilter.setColumnValue(15, Condition.create(Status.DELETE));
        contactFilter.setColumnValue(8, sourcePointIds);
        // All stored members are collected first, 1000 per page until an empty page, before any
        // comparison is made.
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(1000);
        List<ContactRow> previousMembers = new ArrayList<>();
        List<ContactRow> page;
        do {
            page = getSessionFactory().getDaoFactory().getContactDao().getRecursive(contactFilter, daoCriteriaBuilder);
            previousMembers.addAll(page);
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
        } while (!page.isEmpty());
        // Example: current members {a, b} and stored rows for a and c give one removed member, c,
        // which is marked deleted at this point. Stored rows already marked DELETE were excluded
        // by the filter.
        List<ContactRow> removedMembers = previousMembers.stream()
                .filter(n -> !currentExternalIds.contains(n.getExternalId()))
                .collect(Collectors.toList());
        if (!removedMembers.isEmpty()) {
            removedMembers.forEach(n -> OutlookUtil.processDeletedContact(getSessionFactory(), pointRow, n));
            getSessionFactory().getDaoFactory().getContactDao().saveTotal(removedMembers);
        }
        getSessionFactory().info("Reconciled Contact Group \"{}\": \"{}\" current members, \"{}\" removed members, chain \"{}\" points!",
                folderRow.getDisplayName(), currentExternalIds.size(), removedMembers.size(), sourcePointIds.size());
    }

    /**
     * Picks the item counters for the handler's folder type; CONTACT_GROUP shares the contact
     * counters. Any other type throws, and because voidHandle calls this first, such a handler
     * fails before any saver starts.
     */
    private DetailedInfo getDetailedInfoItems() {
        switch (folderType) {
            case MAIL:
                return getSessionFactory().getDetailedMessages();
            case CALENDAR:
                return getSessionFactory().getDetailedCalendars();
            case CONTACT:
            case CONTACT_GROUP:
                return getSessionFactory().getDetailedContacts();
            case IN_PLACE:
                return getSessionFactory().getDetailedInPlaceItems();
            case IN_PLACE_HOLD:
                return getSessionFactory().getDetailedInPlaceHoldItems();
            case PUBLIC_FOLDER:
                return getSessionFactory().getDetailedPublicFolderItems();
            case LITIGATION_HOLD:
                return getSessionFactory().getDetailedLitigationHoldItems();
            default:
                throw CommonException.unsupported(folderType);
        }
    }

    /**
     * Picks the attachment counters in the same way; the savers update these for mail and calendar
     * attachments.
     */
    private DetailedInfo getDetailedInfoAttachments() {
        switch (folderType) {
            case MAIL:
                return getSessionFactory().getDetailedMessageAttachments();
            case CALENDAR:
                return getSessionFactory().getDetailedCalendarAttachments();
            case CONTACT:
            case CONTACT_GROUP:
                return getSessionFactory().getDetailedContactAttachments();
            case IN_PLACE:
                return getSessionFactory().getDetailedInPlaceAttachments();
            case IN_PLACE_HOLD:
                return getSessionFactory().getDetailedInPlaceHoldAttachments();
            case PUBLIC_FOLDER:
                return getSessionFactory().getDetailedPublicFolderAttachments();
            case LITIGATION_HOLD:
                return getSessionFactory().getDetailedLitigationHoldAttachments();
            default:
                throw CommonException.unsupported(folderType);
        }
    }

    /**
     * A subclass can override this to change where every ExchangeService in this class comes from,
     * except the one saveContactPhoto opens through EwsUtil directly.
     */
    protected ExchangeService obtainEwsService(UserRow userRow) {
        return EwsUtil.getEwsService(getSessionFactory(), userRow);
    }

    /**
     * Called with 5 plus the attempt count for item searches and attachment binds, and with 5 for
     * folder searches.
     */
    protected int getTimeoutByAttempt(int attempt) {
        return RestUtil.getTimeoutByAttempt(attempt);
    }

    /**
     * Gives the pause before a retry for the given attempt count; used by the item walk and both
     * attachment savers.
     */
    protected long getEwsTimeoutByAttempt(int attempts) {
        return EwsUtil.getEwsTimeoutByAttempt(attempts);
    }

    protected String getFullFolderPath(FolderRow folderRow) {
        return OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow);
    }

    /**
     * With the post-increment checks above, a limit of 20 allows 21 retries: attempts 0 through 20
     * pass and 21 fails.
     */
    protected int getMaxRetryCountAttempts() {
        return 20;
    }

    @Override
    public String toString() {
        return super.toString() + ":" + folderType.name();
    }
}
