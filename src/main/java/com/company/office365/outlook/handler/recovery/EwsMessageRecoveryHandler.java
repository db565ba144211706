/*
 * Restores backed-up Outlook email and post messages into a target Exchange folder through EWS,
 * with one concurrently run handler per message. restoreAllMessages pages through the stored
 * message rows of a source folder and queues a handler for each one. When a handler runs,
 * executeConcurrentProcess loads the recovery point and the overwrite setting, then restoreData
 * looks for an existing copy, applies the overwrite behaviour, builds a new EWS item from the
 * stored Message blob and the database rows, saves it, recovers its attachments and, for
 * draft-mode folders, moves it out of Drafts. Retries on repeatable EWS errors are coordinated
 * across handlers through a wait-for-retry flag held by the session factory. Each restored item
 * carries an OriginalExternalId extended property, so a later search can tell whether an earlier
 * save already went through.
 */
package com.company.office365.outlook.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.handler.Handler;
import com.company.core.handler.VoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RestUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.dao.model.data.RecipientType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.FlagStatus;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.QueueUtils;
import com.company.product.util.ThreadUtils;
import com.company.controller.data.ExtendedInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.enumeration.property.DefaultExtendedPropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.item.PostItem;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.StringList;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.joda.time.DateTime;

/**
 * Restores one stored message into the target folder. The constructor only captures its inputs;
 * the point row and overwrite behaviour are filled in later by executeConcurrentProcess, which
 * must run before restoreData.
 */
public class EwsMessageRecoveryHandler extends VoidHandler<OutlookSessionFactory<?, ?>> implements ConcurrentHandler {
    /**
     * Mailbox whose Drafts folder receives the item when the message is saved via drafts.
     */
    private final String targetMailbox;
    private final UserRow userRow;
    /**
     * Folder the message was backed up from. Its type and display name decide draft mode, the
     * overwrite handling and the log and warning text.
     */
    private final FolderRow sourceParentFolderRow;
    private final FolderId targetParentFolderId;
    /**
     * Mutable row: tryToGetOriginalItem may replace its external id and a RENAME overwrite may
     * replace its subject. Both changed values then flow into the built item and into the later
     * duplicate search.
     */
    private final MessageRow messageRow;
    /**
     * Recovery point loaded in executeConcurrentProcess. Reading the message blob and recovering
     * attachments both need it.
     */
    private PointRow pointRow;
    /**
     * Read from the session's protobuf settings when the handler runs, not when it is built.
     */
    private OverwriteBehaviour overwriteBehaviour;

    public EwsMessageRecoveryHandler(String targetMailbox,
                                     UserRow userRow,
                                     FolderRow sourceParentFolderRow,
                                     FolderId targetParentFolderId,
                                     MessageRow messageRow) {
        this.targetMailbox = targetMailbox;
        this.userRow = userRow;
        this.sourceParentFolderRow = sourceParentFolderRow;
        this.targetParentFolderId = targetParentFolderId;
        this.messageRow = messageRow;
    }

    /**
     * Entry point called from the queue. It loads the per-run state that restoreData depends on
     * and fails early if the recovery point row is missing.
     */
    @Override
    public void executeConcurrentProcess() {
        // Goes through the session's wait-for-retry check before touching EWS, so a new handler
        // does not start while another handler holds the retry flag.
        getSessionFactory().checkWaitForRetry();

        // Enum valueOf throws IllegalArgumentException when the configured string matches no
        // OverwriteBehaviour constant.
        overwriteBehaviour = OverwriteBehaviour.valueOf(ProtobufUtil.getRecoveryOverwriteBehavior(getSessionFactory()));

        // Looks up the point by the message's own point id, so each handler uses the point its
        // message belongs to.
        PointRow pointFilter = new PointRow();
        pointFilter.setId(messageRow.getPointId());
        pointRow = getSessionFactory().getDaoFactory().getPointDao().get(pointFilter);
        if (Objects.isNull(pointRow)) {
            throw CommonException.build("RecoveryPoint not received \"%s\".", messageRow.getPointId());
        }

        restoreData();
    }

    /**
     * Pages through all matching message rows of the source folder. For each row it builds a
     * handler, passes it to Handler.handle with the session factory, and offers it to the shared
     * queue. The queued handlers run later through executeConcurrentProcess. Returns after logging
     * how many handlers were queued.
     */
    public static void restoreAllMessages(OutlookSessionFactory<?, ?> sessionFactory,
                                          String targetMailbox,
                                          UserRow userRow,
                                          PointRow pointRow,
                                          List<String> allPointIds,
                                          FolderRow sourceParentFolderRow,
                                          FolderId targetParentFolderId,
                                          BlockingQueue<ConcurrentHandler> queue) {

        // Prepare row filter
        final MessageRow messageFilter = new MessageRow();
        // The filter covers the source folder, a Status.DELETE condition on column 22 and the full
        // list of point ids on column 20; getRecursive receives it unchanged on every page.
        messageFilter.setFolderId(sourceParentFolderRow.getId());
        messageFilter.setColumnValue(22, Condition.create(Status.DELETE));
        messageFilter.setColumnValue(20, allPointIds);

        // Stream repositories use pages of 100 rows and others pages of 500; the same check
        // decides blob preloading below.
        int criteriaLimit = ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory) ? 100 : 500;

        // Criteria
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(criteriaLimit);
        List<MessageRow> messageRows;

        int count = 0;
        // The offset moves by one limit per query, and the loop stops on the first empty page.
        // Example with a limit of 500 and 1200 rows: offsets 0, 500 and 1000 return 500, 500 and
        // 200 rows, offset 1500 returns none, and count ends at 1200.
        do {
            messageRows = sessionFactory.getDaoFactory().getMessageDao().getRecursive(messageFilter, daoCriteriaBuilder);
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());

            // For stream repositories, each page's message blobs are preloaded before its handlers
            // are queued; restoreData deletes the prepared blobs of its own message in its finally
            // block.
            if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
                OutlookUtil.preloadMessageRelatedBlobsForStreamRepo(sessionFactory, pointRow, messageRows);
            }

            for (MessageRow messageRow : messageRows) {
                // Create recovery handler
                EwsMessageRecoveryHandler handler = new EwsMessageRecoveryHandler(targetMailbox,
                        userRow,
                        sourceParentFolderRow,
                        targetParentFolderId,
                        messageRow);

                // Prepare Handler
                Handler.handle(handler, sessionFactory);

                // Add Handler to queue
                QueueUtils.offer(handler, queue);
            }

            // Counts handlers queued, not messages restored; the empty final page adds nothing.
            count += messageRows.size();
        } while (!messageRows.isEmpty());

        sessionFactory.info("Run recovery for {} emails", count);
    }

    /**
     * Runs the save loop until the item is stored in the target (or in Drafts), then recovers
     * attachments and, in draft mode, moves the item. A SKIP outcome from checkBehavior returns
     * early. The finally block still releases the retry flag, if this handler holds it, and
     * deletes this message's prepared blobs.
     */
    private void restoreData() {
        getSessionFactory().info("Message original item: id=\"{}\", subject=\"{}\"", messageRow.getExternalId(), messageRow.getSubject());

        // False until the first save is attempted. After that, a retry first searches the target
        // folder for an item already carrying this message's OriginalExternalId, so a save that
        // reached the server before failing is not stored twice.
        boolean needApplyBehavior = false;
        int attempts = 0;
        List<MailAttachmentRow> attachmentRows = getAttachmentRows();
        // Direct save is the default. Draft mode (save to Drafts, add attachments, then move) is
        // used only when saveEmailViaDraft applies, or later as a fallback after direct saving has
        // failed.
        boolean useDirectSaveToTargetFolder = !saveEmailViaDraft(attachmentRows);
        Item item = null;

        // True only while this handler owns the session-wide wait-for-retry flag; finally releases
        // the flag only in that case.
        boolean isWaitForRetry = false;

        // The EWS service is closed by try-with-resources after the attachments are recovered and
        // the move is done.
        try (ExchangeService exchangeService = EwsUtil.getEwsService(getSessionFactory(), userRow)) {
            while (true) {
                getSessionFactory().isAborted();

                try {
                    // Each pass sets the timeout from the current attempt count and adds a fresh
                    // header token before the next request.
                    exchangeService.setTimeout(RestUtil.getTimeoutByAttempt(attempts));
                    EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);

                    // On the first pass, the item to compare against is either the original item
                    // bound by id, or an item in the target folder found by the OriginalExternalId
                    // property, subject and received time.
                    if (!needApplyBehavior) {
                        item = tryToGetOriginalItem(exchangeService);
                        if (item == null) {
                            item = findEwsItemByOriginalExternalIdProperty(exchangeService, targetParentFolderId);
                        }
                    }

                    // checkBehavior returns true for SKIP, for OVERWRITE on a public folder, and
                    // for an OVERWRITE delete that failed; the message is then left as it is and
                    // no attachments are recovered.
                    if (!needApplyBehavior && checkBehavior(item)) {
                        return;
                    }

                    // Only reached on a retry after a save was attempted. If the item is found it
                    // counts as processed and the loop ends, so no second copy is created.
                    if (needApplyBehavior) {
                        item = findEwsItemByOriginalExternalIdProperty(exchangeService, targetParentFolderId);

                        if (item != null) {
                            getSessionFactory().info("Successfully saved item \"{}\" to folder \"{}\"", item.getId().getUniqueId(), sourceParentFolderRow.getDisplayName());
                            OutlookUtil.getDetailedItemInfo(getSessionFactory(), sourceParentFolderRow.getType()).getProcessedCount().incrementAndGet();
                            break;
                        }
                    }

                    // Set before the save, so an exception thrown by save itself still makes the
                    // next pass check for an existing copy.
                    needApplyBehavior = true;
                    item = prepareEwsItem(exchangeService);
                    // The processed counter is incremented once for both branches, just after this
                    // if/else.
                    if (useDirectSaveToTargetFolder) {
                        item.save(targetParentFolderId);
                        getSessionFactory().info("Successfully saved item \"{}\" to folder \"{}\"", item.getId().getUniqueId(), sourceParentFolderRow.getDisplayName());
                    } else {
                        // In draft mode the item goes to the target mailbox's Drafts folder;
                        // attachments are added there and moveItemToTargetFolder runs after the
                        // loop.
                        FolderId mailDraftFolder = EwsUtil.getFolderIdLinkedToMailbox(targetMailbox, WellKnownFolderName.Drafts);
                        // save email message
                        item.save(mailDraftFolder);
                    }
                    // The processed count is kept per source folder type through
                    // OutlookUtil.getDetailedItemInfo.
                    OutlookUtil.getDetailedItemInfo(getSessionFactory(), sourceParentFolderRow.getType()).getProcessedCount().incrementAndGet();
                    break;
                } catch (Exception ex) {
                    // Stores the latest exception on the session factory under the EWS_EXCEPTION
                    // key, replacing any earlier one.
                    getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                    boolean repeatableError = EwsUtil.isRepeatableError(ex);

                    // Post-increment: repeatable errors are retried while the count before
                    // incrementing is at most 20, so the first failure plus 21 retries gives 22
                    // tries in all. The counter is not reset when falling back to draft mode, so
                    // after a fallback at that point the next error is not retried.
                    if (attempts++ <= 20 && repeatableError) {
                        // The first handler to hit a repeatable error sets the shared flag with
                        // compareAndSet and keeps it across its own retries. Other handlers that
                        // lose the race call checkWaitForRetry instead.
                        if (isWaitForRetry || getSessionFactory().isWaitForRetry().compareAndSet(false, true))  {
                            if (!isWaitForRetry) {
                                isWaitForRetry = true;
                                getSessionFactory().info("Wait for retry flag is set for recover email message \"{}\". External Id {}", messageRow.getSubject(), messageRow.getExternalId());
                            }
                        } else {
                            getSessionFactory().checkWaitForRetry();
                        }
                        // The sleep length comes from EwsUtil.getEwsTimeoutByAttempt with the
                        // already incremented attempt count.
                        long ewsTimeoutByAttempt = EwsUtil.getEwsTimeoutByAttempt(attempts);
                        getSessionFactory().info("Retry attempt to recover email message \"{}\". Attempt {}, Waiting {} ms, error: {}", messageRow.getSubject(), attempts, ewsTimeoutByAttempt, ex.getMessage());
                        ThreadUtils.sleep(ewsTimeoutByAttempt);
                        continue;
                    }

                    // Once retries are used up, or the error is not repeatable, a direct save
                    // falls back to draft mode one time and tries again.
                    if (useDirectSaveToTargetFolder) {
                        getSessionFactory().info("Failed direct save email message, \"{}\"", ex.getMessage());
                        useDirectSaveToTargetFolder = false;
                       continue;
                    }

                    // Reached only in draft mode; the message text tells whether the error was not
                    // repeatable or the attempts ran out.
                    if (!repeatableError) {
                        throw CommonException.build(ex, "Failed to recover email message. Exception is not repeatable. Exception: {}", ex.getMessage());
                    }

                    throw CommonException.build(ex, "Failed to recover email message. Max attempts {} reached. Exception: {}", attempts, ex.getMessage());

                }
            }

            // Attachments are recovered onto the saved item, or onto the item found on retry,
            // largest first as ordered by getAttachmentRows.
            if (!attachmentRows.isEmpty()) {
                EwsItemAttachmentRecoveryWorker<MailAttachmentRow> worker = getAttachmentHandler(getSessionFactory(),
                        exchangeService,
                        item,
                        attachmentRows);
                worker.recoverAttachments();
            }

            // Also true when direct save fell back to draft mode, so the item saved in Drafts is
            // moved in that case too.
            if (!useDirectSaveToTargetFolder) {
                moveItemToTargetFolder(item);
            }
        } finally {
            // Releases the shared flag only if this handler set it, so another handler's hold is
            // left untouched.
            if (isWaitForRetry) {
                getSessionFactory().isWaitForRetry().compareAndSet(true, false);
                getSessionFactory().info("Wait for retry flag is released for recover email message \"{}\". External Id {}", messageRow.getSubject(), messageRow.getExternalId());
            }
            // clean up prepared blobs
            RepositoryUtil.deletedPreparedBlobs(getSessionFactory(), Collections.singletonList(messageRow), BlobPrefix.OFFICE365_MAIL);
        }
    }

    /**
     * Loads this message's attachment rows and sorts them by size, largest first. A null size
     * counts as 0, so sizes 10, null, 300 come out as 300, 10, null.
     */
    private List<MailAttachmentRow> getAttachmentRows() {
        MailAttachmentRow attachmentFilter = new MailAttachmentRow();
        attachmentFilter.setMessageId(messageRow.getId());
        List<MailAttachmentRow> attachmentRows = getSessionFactory().getDaoFactory().getMailAttachmentDao().getRows(attachmentFilter);
        // handle big files first!!!
        attachmentRows.sort(Comparator.comparingLong((MailAttachmentRow row) -> CommonUtils.valueOrDefault(row.getSize(), 0L)).reversed());
        return attachmentRows;
    }

    /**
     * Draft mode is chosen only when the source folder is a public folder, a litigation hold or
     * in-place hold folder, or a root folder named "Purges" (&& binds tighter than ||, so both of
     * these must hold), and the message has at least one attachment.
     */
    private boolean saveEmailViaDraft(List<MailAttachmentRow> attachmentRows) {
        // for these folders with attachments: save to drafts -> recover attachments -> move to the destination folder
        boolean isSpecificFolderWithUnmodifiedPolicy = FolderType.PUBLIC_FOLDER.equals(sourceParentFolderRow.getType())
                || FolderType.LITIGATION_HOLD.equals(sourceParentFolderRow.getType())
                || FolderType.IN_PLACE_HOLD.equals(sourceParentFolderRow.getType())
                || sourceParentFolderRow.getParentId() == null && "Purges".equals(sourceParentFolderRow.getDisplayName());

        // With no attachments, even these folder types use a direct save.
        return isSpecificFolderWithUnmodifiedPolicy && !attachmentRows.isEmpty();
    }

    /**
     * Moves the saved item from Drafts to the target folder. A failure is only logged as a warning
     * and ignored, so the item then stays where it was saved while restoreData still finishes
     * normally.
     */
    private void moveItemToTargetFolder(Item item) {
        getSessionFactory().info("Move to \"{}\"", targetParentFolderId.getUniqueId());
        try {
            // When move returns a non-null item, that item's id is the one logged; otherwise the
            // id of the saved item is logged.
            Item itemAppointment = item.move(targetParentFolderId);
            if (Objects.nonNull(itemAppointment)) {
                item = itemAppointment;
            }
            getSessionFactory().info("Successfully saved item \"{}\" to folder \"{}\"", item.getId().getUniqueId(), sourceParentFolderRow.getDisplayName());
        } catch (Exception ex) {
            getSessionFactory().warn("Failed to move message item to \"{}\": {}", targetParentFolderId.getUniqueId(), ex.getMessage());
            CommonException.ignore(ex);
        }
    }

    /**
     * Builds an attachment worker bound to this message's point, source folder and saved item. The
     * anonymous subclass supplies the item type label for logs, the mail attachment blob prefix
     * and the session's message attachment counter.
     */
    private EwsItemAttachmentRecoveryWorker<MailAttachmentRow> getAttachmentHandler(OutlookSessionFactory<?, ?> sessionFactory,
                                                                                    ExchangeService exchangeService,
                                                                                    Item targetItem,
                                                                                    List<MailAttachmentRow> attachmentRows) {
        return new EwsItemAttachmentRecoveryWorker<>(sessionFactory,
                exchangeService,
                pointRow,
                sourceParentFolderRow,
                targetItem,
                attachmentRows) {

            @Override
            public String getItemType() {
                return "email message";
            }

            @Override
            public BlobPrefix getAttachmentBlobPrefix() {
                return BlobPrefix.OFFICE365_MAIL_ATTACHMENT;
            }

            @Override
            public DetailedInfo getAttachmentDetailedInfo() {
                return sessionFactory.getDetailedMessageAttachments();
            }
        };
    }

    /**
     * Binds the message's original item by its stored external id. It tries only when the recovery
     * type is ORIGINAL or the source is a public folder, and returns the item only if it already
     * sits in the target folder; every other outcome returns null. Any exception not handled below
     * is rethrown as a CommonException.
     */
    private Item tryToGetOriginalItem(ExchangeService service) {
        RecoveryType recoveryType = RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory()));
        // For other recovery types, checkBehavior relies only on the property search in the target
        // folder.
        if (!Objects.equals(recoveryType, RecoveryType.ORIGINAL) && !FolderType.PUBLIC_FOLDER.equals(sourceParentFolderRow.getType())) {
            getSessionFactory().debug("Skip attempt to find original message, RecoveryType: \"{}\", FolderRow: \"{}\"", recoveryType, sourceParentFolderRow);
            return null;
        }

        // Counts failed binds for the retry limit; passes that retry with a converted malformed id
        // do not increase it.
        int attempts = 0;
        while (true) {
            try {
                // The timeout always uses attempt 5, whatever the loop's own attempt count is.
                service.setTimeout(RestUtil.getTimeoutByAttempt(5));
                EwsUtil.addHeaderToken(getSessionFactory(), service);
                Item item = service.bindToItem(EwsUtil.convertToEwsId(messageRow.getExternalId()), PropertySet.getFirstClassProperties());

                // An item found in another folder counts as no match, so a restore into a
                // different folder does not trigger the overwrite handling.
                if (Objects.nonNull(item) && item.getParentFolderId().getUniqueId().equals(targetParentFolderId.getUniqueId())) {
                    return item;
                }
                return null;
            } catch (Exception ex) {
                getSessionFactory().info("Failed to bind message item with external id \"{}\". Attempt {}, error: ({})=>{}", messageRow.getExternalId(), attempts, ex.getClass(), ex.getMessage());

                // For malformed or immutable-id errors, the id is converted using the base path
                // users/<user external id>.
                if (ex instanceof ServiceResponseException &&
                        (EwsUtil.isInvalidIdMalformedError((ServiceResponseException) ex) ||
                                EwsUtil.isImmutableIdMalformedError((ServiceResponseException) ex))) {
                    // Example: a user external id of abc gives the base path users/abc.
                    String basePath = String.join("/", "users", userRow.getExternalId());
                    String externalId = EwsUtil.tryToConvertMalformedId((ServiceResponseException) ex, getSessionFactory(), basePath, messageRow.getExternalId());

                    if (Objects.nonNull(externalId)) {
                        // The converted id is written back to the message row, so the rebuilt
                        // item's OriginalExternalId and the later property search both use it.
                        messageRow.setExternalId(externalId);
                        continue;
                    }

                    return null;
                }

                // A missing item is a normal outcome meaning there is nothing to overwrite.
                if (ex instanceof ServiceResponseException && Objects.equals(ServiceError.ErrorItemNotFound, ((ServiceResponseException) ex).getErrorCode())) {
                    return null;
                }

                // Repeatable errors are retried while the pre-increment count is at most
                // EwsUtil.MAX_RETRY_COUNT_BIND_ATTEMPTS. A ServiceRequestException whose message
                // contains "Read timed out" waits a fixed ten seconds; other errors wait the
                // per-attempt EWS backoff.
                if (attempts++ <= EwsUtil.MAX_RETRY_COUNT_BIND_ATTEMPTS && EwsUtil.isRepeatableError(ex)) {
                    if (ex instanceof ServiceRequestException && ex.getMessage().contains("Read timed out")) {
                        ThreadUtils.sleep(Constants.MILLIS_IN_TEN_SECONDS);
                        getSessionFactory().info("Retry bind message item after read timed out.");
                    } else {
                        ThreadUtils.sleep(EwsUtil.getEwsTimeoutByAttempt(attempts));
                        getSessionFactory().info("Retry bind message item");
                    }
                    continue;
                }

                throw CommonException.build(ex, "Failed to bind message item");
            }
        }
    }

    /**
     * Builds an unsaved EWS item from the stored Message: a PostItem for class IPM.Post, otherwise
     * an EmailMessage. It copies the subject, importance, body, categories, read state, times,
     * sender and, for mail, the recipients and the flag state, and stamps OriginalExternalId.
     */
    private Item prepareEwsItem(ExchangeService service) throws Exception {
        Message messageRestoreItem = prepareMessageItem(messageRow);
        // handle invalid item type
        if (Objects.equals("IPM.Schedule.Meeting.Canceled", messageRestoreItem.getType()) ||
                Objects.equals("IPM.Schedule.Meeting.Request", messageRestoreItem.getType()) ||
                Objects.equals("IPM.Schedule.Meeting.Response", messageRestoreItem.getType()) ||
                Objects.equals("IPM.Schedule.Meeting.Resp.Neg", messageRestoreItem.getType()) ||
                Objects.equals("IPM.Schedule.Meeting.Resp.Pos", messageRestoreItem.getType()) ||
                Objects.equals("IPM.Schedule.Meeting.Resp.Tent", messageRestoreItem.getType())) {
            // The listed meeting classes are cleared to null, so such messages are built as a
            // plain EmailMessage with a null item class.
            messageRestoreItem.setType(null);
        }

        Item ewsItem;
        // The choice is made after the clearing above, so only a literal IPM.Post class produces a
        // PostItem.
        if (Objects.equals("IPM.Post", messageRestoreItem.getType())) {
            ewsItem = new PostItem(service);
        } else {
            ewsItem = new EmailMessage(service);
        }

        ewsItem.setItemClass(messageRestoreItem.getType());
        ewsItem.setSubject(messageRestoreItem.getSubject());
        ewsItem.setImportance(EwsUtil.convertImportance(messageRestoreItem.getImportance()));
        // Drafts get neither the read message flag nor a client submit time; other messages take
        // the submit time from the row's sent date.
        if (!messageRow.isDraft()) {
            ewsItem.setExtendedProperty(new ExtendedPropertyDefinition(OutlookUtil.PID_TAG_MESSAGE_FLAGS, MapiPropertyType.Integer), 0x00000001); // read
            ewsItem.setExtendedProperty(new ExtendedPropertyDefinition(0x0039 /* PidTagClientSubmitTime */, MapiPropertyType.SystemTime), new DateTime(messageRow.getSent()).toDate());
        }

        // The delivery time is always set from the row's received date, which the duplicate search
        // also filters on.
        ewsItem.setExtendedProperty(new ExtendedPropertyDefinition(OutlookUtil.PID_TAG_MESSAGE_DELIVERY_TIME, MapiPropertyType.SystemTime), new DateTime(messageRow.getReceived().getTime()).toDate());
        // This public-strings property is the key findEwsItemByOriginalExternalIdProperty searches
        // on to detect an already restored copy.
        ewsItem.setExtendedProperty(new ExtendedPropertyDefinition(DefaultExtendedPropertySet.PublicStrings, "OriginalExternalId", MapiPropertyType.String), messageRow.getExternalId());

        // Categories are set only when the list is non-null and non-empty.
        if (messageRestoreItem.getCategories() != null && !messageRestoreItem.getCategories().isEmpty()) {
            ewsItem.setCategories(new StringList(messageRestoreItem.getCategories()));
        }
        ewsItem.setBody(EwsUtil.convertBody(messageRestoreItem.getBody()));

        // PostItem takes only the read state, From and Sender; receipts, recipients and flag are
        // set only on EmailMessage.
        if (ewsItem instanceof PostItem) {
            PostItem postItem = (PostItem) ewsItem;
            postItem.setIsRead(messageRow.isRead());
            postItem.setFrom(EwsUtil.getEmailAddress(messageRestoreItem.getFrom()));
            postItem.setSender(EwsUtil.getEmailAddress(messageRestoreItem.getSender()));
        } else {
            EmailMessage emailMessage = (EmailMessage) ewsItem;
            emailMessage.setIsRead(messageRow.isRead());
            emailMessage.setIsReadReceiptRequested(messageRow.isReadReceiptRequested());
            emailMessage.setIsDeliveryReceiptRequested(messageRow.isDeliveryReceiptRequested());
            emailMessage.setFrom(EwsUtil.getEmailAddress(messageRestoreItem.getFrom()));
            emailMessage.setSender(EwsUtil.getEmailAddress(messageRestoreItem.getSender()));
            for (Contact toRecipient : messageRestoreItem.getToRecipients()) {
                emailMessage.getToRecipients().add(EwsUtil.getEmailAddress(toRecipient));
            }

            for (Contact bccRecipient : messageRestoreItem.getBccRecipients()) {
                emailMessage.getBccRecipients().add(EwsUtil.getEmailAddress(bccRecipient));
            }

            for (Contact ccRecipient : messageRestoreItem.getCcRecipients()) {
                emailMessage.getCcRecipients().add(EwsUtil.getEmailAddress(ccRecipient));
            }

            // COMPLETE maps to 1 and FLAGGED to 2 in PR_FLAG_STATUS. Any other status, or a
            // missing flag, leaves the property unset.
            if (Objects.nonNull(messageRestoreItem.getFlag()) && Objects.nonNull(messageRestoreItem.getFlag().getFlagStatus())) {
                if (Objects.equals(messageRestoreItem.getFlag().getFlagStatus(), FlagStatus.COMPLETE)) {
                    emailMessage.setExtendedProperty(new ExtendedPropertyDefinition(OutlookUtil.PR_FLAG_STATUS, MapiPropertyType.Integer), 0x00000001);
                } else if (Objects.equals(messageRestoreItem.getFlag().getFlagStatus(), FlagStatus.FLAGGED)) {
                    emailMessage.setExtendedProperty(new ExtendedPropertyDefinition(OutlookUtil.PR_FLAG_STATUS, MapiPropertyType.Integer), 0x00000002);
                }
            }
        }

        return ewsItem;
    }

    /**
     * Reads the stored Message blob for the row and overrides its flags, subject, importance and
     * receipt settings with the row values, so a subject renamed by checkBehavior is the one used.
     * Missing recipients, From and Sender are filled from the recipient rows, and ids, timestamps
     * and server-side fields are cleared.
     */
    private Message prepareMessageItem(MessageRow messageRow) {
        RecipientRow recipientFilter = new RecipientRow();
        recipientFilter.setMessageId(messageRow.getId());
        List<RecipientRow> recipientRows = getSessionFactory().getDaoFactory().getRecipientDao().getRows(recipientFilter);

        // The blob is read for the message row fetched again from the DAO by id, together with the
        // point row and the point's V3 setting.
        Message message = getSessionFactory().getDaoFactory().getFileDao().read(
                getSessionFactory().getDaoFactory().getMessageDao().get(messageRow.getId()), pointRow, Message.class,
                SessionUtil.isV3(getSessionFactory(), pointRow), BlobPrefix.OFFICE365_MAIL);

        // event type fix
        if (Objects.equals(message.getType(), "#microsoft.graph.eventMessageRequest") ||
                Objects.equals(message.getType(), "#microsoft.graph.eventMessage")) {
            // Graph event message types are cleared here; prepareEwsItem separately clears the EWS
            // meeting classes.
            message.setType(null);
        }

        message.setRead(messageRow.isRead());
        message.setSubject(messageRow.getSubject());
        message.setImportance(messageRow.getImportance());
        message.setHasAttachments(messageRow.hasAttachment());
        message.setReadReceiptRequested(messageRow.isReadReceiptRequested());
        message.setDeliveryReceiptRequested(messageRow.isDeliveryReceiptRequested());
        // Recipient rows are used only when the blob has no list at all; an empty list from the
        // blob is kept as it is.
        if (Objects.isNull(message.getToRecipients())) {
            message.setToRecipients(getRecipients(recipientRows, RecipientType.TO));
        }

        if (Objects.isNull(message.getCcRecipients())) {
            message.setCcRecipients(getRecipients(recipientRows, RecipientType.CC));
        }

        if (Objects.isNull(message.getBccRecipients())) {
            message.setBccRecipients(getRecipients(recipientRows, RecipientType.BCC));
        }

        // From and Sender take the first recipient row of their type, or null when there is none.
        if (Objects.isNull(message.getFrom())) {
            message.setFrom(getRecipients(recipientRows, RecipientType.FROM).stream().findFirst().orElse(null));
        }

        if (Objects.isNull(message.getSender())) {
            message.setSender(getRecipients(recipientRows, RecipientType.SENDER).stream().findFirst().orElse(null));
        }

        // Ids, timestamps, conversation and folder links, previews, change keys and the draft
        // marker are all nulled on the returned Message.
        message.setLastModifiedDateTime(null);
        message.setInternetMessageId(null);
        message.setReceivedDateTime(null);
        message.setCreatedDateTime(null);
        message.setConversationId(null);
        message.setParentFolderId(null);
        message.setSentDateTime(null);
        message.setBodyPreview(null);
        message.setUniqueBody(null);
        message.setChangeKey(null);
        message.setInReplyTo(null);
        message.setWebLink(null);
        message.setDraft(null);
        message.seteTag(null);
        message.setId(null);

        getSessionFactory().log("prepare", messageRow);
        return message;
    }

    /**
     * Maps the recipient rows of one type, in their stored order, to Contacts carrying the address
     * and name; gives an empty list when none match.
     */
    private List<Contact> getRecipients(List<RecipientRow> recipientRows, RecipientType type) {
        return recipientRows.stream()
                .filter(n -> Objects.equals(n.getType(), type))
                .map(n -> {
                    EmailAddress emailAddress = new EmailAddress();
                    emailAddress.setAddress(n.getAddress());
                    emailAddress.setName(n.getName());
                    Contact contact = new Contact();
                    contact.setEmailAddress(emailAddress);
                    return contact;
                }).collect(Collectors.toList());
    }

    /**
     * Applies the overwrite behaviour to an existing target item. Returns true when the message
     * must be left as it is and false when a new item should be saved. A null item always gives
     * false.
     */
    private boolean checkBehavior(Item item) throws ServiceLocalException {
        if (Objects.nonNull(item)) {
            String itemClass = item.getItemClass();
            getSessionFactory().info("Destination {} exists!", itemClass);

            // An overwriteBehaviour outside SKIP, OVERWRITE and RENAME falls to default and
            // returns false, so a new copy is saved next to the existing item.
            switch (overwriteBehaviour) {
                case SKIP:
                    getSessionFactory().info("Skip {}!", itemClass);
                    return true;
                case OVERWRITE:
                    // Existing public folder items are never deleted; OVERWRITE behaves like SKIP
                    // there.
                    if (Objects.equals(sourceParentFolderRow.getType(), FolderType.PUBLIC_FOLDER)) {
                        getSessionFactory().info("Skip {}!", itemClass);
                        return true;
                    }
                    try {
                        getSessionFactory().info("Remove {}!", itemClass);
                        // A hard delete; on success the method returns false and restoreData saves
                        // the new item in its place.
                        item.delete(DeleteMode.HardDelete);
                    } catch (Throwable th) {
                        CommonException.ignore(th);
                        String errorDescription;
                        String errorLog;
                        // A delete refused with "Object cannot be deleted" gets a fixed
                        // explanation; other failures pass their own message into the warning.
                        if (th.getMessage().contains("Object cannot be deleted")) {
                            errorDescription = "Some items could not be recovered because Microsoft does not" +
                                    " allow removing existing items for the specific overwrite behaviour";
                            errorLog = String.format("Skip \"%s\" message because Microsoft does not allow removing inside the specific folder",
                                    messageRow.getSubject());
                        } else {
                            errorDescription = th.getMessage();
                            errorLog = String.format("Failed to remove existing message \"%s\": %s", messageRow.getSubject(), th.getMessage());
                        }
                        getSessionFactory().warn(errorLog);
                        // Adds an error390 warning with the folder path, the message external id
                        // and the error description, then skips the message instead of failing the
                        // handler.
                        getSessionFactory().addWarning(NotificationService.ID.error390,
                                new ExtendedInfo()
                                        .setLocation(OutlookUtil.getFullFolderPath(getSessionFactory(), sourceParentFolderRow))
                                        .setInternalId(messageRow.getExternalId())
                                        .setDateTime(DateTime.now())
                                        .setSourceObject(sourceParentFolderRow.getDisplayName())
                                        .setSystemErrorCode(NotificationService.ID.error390.name())
                                        .setErrorDescription(errorDescription));
                        return true;
                    }
                    break;
                case RENAME:
                    // The new subject comes from Office365Util.rename with a length argument of
                    // 255. Writing it to the row makes prepareMessageItem use it and makes the
                    // retry search match the renamed copy.
                    String newMessageSubject = Office365Util.rename(messageRow.getSubject(), 255);
                    getSessionFactory().info("Rename {} \"{}\" => \"{}\"!", itemClass, messageRow.getSubject(), newMessageSubject);

                    messageRow.setSubject(newMessageSubject);
                    break;
                default:
                    break;
            }
        } else {
            getSessionFactory().info("Destination item NOT exists!");
        }
        return false;
    }

    /**
     * Searches the given folder for at most one item whose OriginalExternalId, subject and
     * received time all equal the row's values; returns null when nothing matches.
     */
    private Item findEwsItemByOriginalExternalIdProperty(ExchangeService service, FolderId orgFolderId) throws Exception {
        getSessionFactory().log("attempt to find original message", messageRow);

        ExtendedPropertyDefinition externalIdProp = new ExtendedPropertyDefinition(DefaultExtendedPropertySet.PublicStrings, "OriginalExternalId", MapiPropertyType.String);
        SearchFilter filterExternalId = new SearchFilter.IsEqualTo(externalIdProp, messageRow.getExternalId());
        SearchFilter filterSubject = new SearchFilter.IsEqualTo(ItemSchema.Subject, messageRow.getSubject());
        SearchFilter filterReceivedDate = new SearchFilter.IsEqualTo(ItemSchema.DateTimeReceived, messageRow.getReceived());

        // All three filters are combined with And, so the same external id with a changed subject
        // does not match.
        SearchFilter.SearchFilterCollection filters = new SearchFilter.SearchFilterCollection(LogicalOperator.And, filterExternalId, filterSubject, filterReceivedDate);
        // ItemView(1) limits the result to one item. A null result or a null item list is replaced
        // by an empty one before the first item is taken.
        FindItemsResults<Item> findResults = CommonUtils.valueOrDefault(service.findItems(orgFolderId, filters, new ItemView(1)), FindItemsResults::new);
        return CommonUtils.valueOrEmpty(findResults.getItems()).stream().findFirst().orElse(null);
    }

}
