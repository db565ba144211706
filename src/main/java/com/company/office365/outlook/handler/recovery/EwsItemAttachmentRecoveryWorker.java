/*
 * Restores stored attachments onto an existing Exchange item through EWS. recoverAttachments
 * drives the work: it gives runRecoverAttachments an attachment collection owned by the target
 * item. runRecoverAttachments reads each row's stored content, builds a file or item attachment,
 * groups them into batches of up to 20 MiB and hands them to restoreAttachment. restoreAttachment
 * calls createAttachments, retries failed entries with back-off, falls back to one-by-one sends
 * and records skip warnings. The set of processed row ids and the batch-mode flag live on the
 * instance, so a second run after relinking skips rows already created. Subclasses supply the item
 * type label, the blob prefix and the progress counters.
 */
package com.company.office365.outlook.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.DetailedInfo;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RestUtil;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.AbstractAttachmentRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.data.BlobPrefix;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.controller.data.ExtendedInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.service.ServiceResult;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.response.CreateAttachmentResponse;
import microsoft.exchange.webservices.data.core.response.ServiceResponseCollection;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.complex.MimeContent;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;

import org.apache.mina.util.Base64;
import org.joda.time.DateTime;

/**
 * R is the stored row type; one instance serves one target item and its list of rows, and is
 * stateful, so it is not meant to be reused for another item.
 */
public abstract class EwsItemAttachmentRecoveryWorker<R extends AbstractAttachmentRow> {

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes; this caps a batch's summed size and is also the size
     * above which an attachment is always sent alone.
     */
    private static final long MAX_BATCH_SIZE_BYTES = 20 * 1024 * 1024;

    /**
     * Used by getItemAttachmentName when an item-type row has an empty name.
     */
    private static final String DEFAULT_ITEM_ATTACHMENT_NAME = "item attachment.eml";

    /**
     * Used by getItemAttachmentName when a row of any other type has an empty name.
     */
    private static final String DEFAULT_FILE_ATTACHMENT_NAME = "file attachment.dat";

    /**
     * Matched as a substring of exception messages: restoreAttachment rethrows on it, and
     * recoverAttachments relinks once on it.
     */
    private static final String RELINK_ITEM_ERROR_MSG = "Reload the item and try again";

    private final OutlookSessionFactory<?, ?> sessionFactory;
    private final ExchangeService exchangeService;
    private final PointRow pointRow;
    private final FolderRow parentFolderRow;
    private final Item targetItem;
    private final List<R> attachmentRows;

    /**
     * When true, a send that is not repeatable or has run out of attempts is logged and skipped
     * instead of thrown.
     */
    private final boolean skipFailedAttachments = ApplicationContextProvider.getBoolProperty("ewsRecoveryMailboxSkipFailedAttachments", false);
    /**
     * Not final: restoreAttachment turns it off after the first failed multi-attachment send, so
     * every later send by this worker goes one attachment at a time.
     */
    private boolean recoveryAttachmentInBatch = ApplicationContextProvider.getBoolProperty("ewsRecoveryMailboxAttachmentInBatch", true);
    /**
     * Ids of rows already created on the item; it outlives a single runRecoverAttachments call, so
     * a rerun after relinking does not create duplicates.
     */
    private final Set<String> processedItemAttachmentIds = new HashSet<>();

    public EwsItemAttachmentRecoveryWorker(OutlookSessionFactory<?, ?> sessionFactory,
                                           ExchangeService exchangeService,
                                           PointRow pointRow,
                                           FolderRow parentFolderRow,
                                           Item targetItem,
                                           List<R> attachmentRows) {
        this.sessionFactory = sessionFactory;
        this.exchangeService = exchangeService;
        this.pointRow = pointRow;
        this.parentFolderRow = parentFolderRow;
        this.targetItem = targetItem;
        this.attachmentRows = attachmentRows;
    }

    /**
     * Runs the recovery, relinking the attachment collection at most once on the reload error. If
     * the item was moved or removed, it records one item-level warning and returns without
     * throwing. Any other CommonException propagates.
     */
    public void recoverAttachments() {
        getSessionFactory().info("Item ({}) has {} attachment items!", getItemType(), attachmentRows.size());

        if (attachmentRows.isEmpty()) {
            return;
        }

        // A new local collection owned by the target item; prepareFileAttachment adds file
        // attachments to it before they are sent.
        AttachmentCollection attachmentCollection = getAttachmentCollection();

        boolean relinkApplied = false;
        while (true) {
            try {
                runRecoverAttachments(attachmentCollection);
                break;
            } catch (CommonException ex) {
                // relinkApplied limits relinking to one; a second reload error falls to the last
                // branch and is rethrown.
                if (!relinkApplied && ex.getMessage() != null && ex.getMessage().contains(RELINK_ITEM_ERROR_MSG)) {
                    getSessionFactory().warn("Target item {} \"{}\" was modified, need to relink it before restore attachments", getItemType(), getTargetItemName());
                    attachmentCollection = relinkAttachmentCollection();
                    relinkApplied = true;
                } else if (ex.getMessage() != null && ex.getMessage().contains("The specified object was not found in the store")) {
                    getSessionFactory().warn("Target {}: \"{}\" was moved/removed, skip recovery attachments. ID={}",
                            getItemType(),
                            getTargetItemName(),
                            CommonUtils.readValue(() -> targetItem.getId().getUniqueId(), getTargetItemName()));
                    addSkipWarning(null, "Target item was moved/removed", NotificationService.ID.error390);
                    break;
                } else {
                    throw ex;
                }
            } finally {
                // Runs after every pass, including the one that precedes a relink retry.
                RepositoryUtil.deletedPreparedBlobs(getSessionFactory(), attachmentRows, getAttachmentBlobPrefix());
            }
        }
    }

    /**
     * Walks the rows in order and packs them greedily into batches. Example: sizes of 8, 8 and 6
     * MiB put the first two into a 16 MiB batch; adding 6 would reach 22 MiB > 20, so the 16 MiB
     * batch is sent and the 6 MiB one starts a new batch, sent at the end. A 25 MiB attachment is
     * sent alone at once, and any pending batch stays open.
     */
    public void runRecoverAttachments(AttachmentCollection attachmentCollection) {
        List<Attachment> attachmentsBatch = new ArrayList<>();
        List<R> attachmentRowsBatch = new ArrayList<>();
        long currentBatchSize = 0;

        for (R attachmentRow : attachmentRows) {
            // Set on a previous pass, for example the one cut short by a relink.
            if (processedItemAttachmentIds.contains(attachmentRow.getId())) {
                continue;
            }

            getSessionFactory().debug("Try to recover \"{}\" attachment with \"{}\" type", attachmentRow.getName(), attachmentRow.getType());

            // A null size reads as 0, so such rows are skipped silently, with no warning.
            if (CommonUtils.valueOrDefault(attachmentRow.getSize(), 0L) <= 0) {
                continue;
            }

            Attachment attachment = null;
            long attachmentSize = 0;

            // Row types other than these two Graph type strings leave attachment null and fall
            // into the skip branch below.
            if (Objects.equals(attachmentRow.getType(), "#microsoft.graph.itemAttachment")) {
                Pair<ItemAttachment, Long> attachmentPair = prepareItemAttachment(targetItem, attachmentRow);
                attachment = attachmentPair.getOne();
                attachmentSize = attachmentPair.getTwo();
            }

            if (Objects.equals(attachmentRow.getType(), "#microsoft.graph.fileAttachment")) {
                Pair<FileAttachment, Long> attachmentPair = prepareFileAttachment(attachmentCollection, pointRow, attachmentRow);
                attachment = attachmentPair.getOne();
                attachmentSize = attachmentPair.getTwo();
            }

            // Also reached when prepareItemAttachment failed, since its pair then carries a null
            // attachment or zero size.
            if (attachment == null || attachmentSize <= 0) {
                getSessionFactory().warn("Skip {} attachment with empty content. Name=\"{}\", id={}, size={}",
                        attachmentRow.getType(), attachmentRow.getName(), attachmentRow.getId(), attachmentRow.getSize());
                addSkipWarning(attachmentRow, "with empty content", NotificationService.ID.error390);
                continue;
            }

            // Copies the content id and inline flag before sending, so both single and batched
            // sends carry them.
            updateAttachmentInfo(attachmentRow, attachment);

            // Oversized attachments and all attachments once batch mode is off go out alone,
            // marked processed right after.
            if (attachmentSize > MAX_BATCH_SIZE_BYTES || !recoveryAttachmentInBatch) {
                restoreAttachment(Collections.singletonList(attachmentRow), Collections.singletonList(attachment));
                processedItemAttachmentIds.add(attachmentRow.getId());
                continue;
            }

            // Flushes the pending batch before it would exceed the cap; the current attachment
            // then starts the next batch.
            if (currentBatchSize + attachmentSize > MAX_BATCH_SIZE_BYTES) {
                restoreAttachment(attachmentRowsBatch, attachmentsBatch);
                attachmentRowsBatch.forEach(row -> processedItemAttachmentIds.add(row.getId()));
                attachmentsBatch = new ArrayList<>();
                attachmentRowsBatch = new ArrayList<>();
                currentBatchSize = 0L;
            }

            attachmentsBatch.add(attachment);
            attachmentRowsBatch.add(attachmentRow);
            currentBatchSize += attachmentSize;
        }

        // Sends the remainder; nothing is sent when every row was skipped or sent alone.
        if (!attachmentsBatch.isEmpty()) {
            restoreAttachment(attachmentRowsBatch, attachmentsBatch);
            attachmentRowsBatch.forEach(row -> processedItemAttachmentIds.add(row.getId()));
        }
    }

    private AttachmentCollection getAttachmentCollection() {
        AttachmentCollection attachmentCollection = new AttachmentCollection();
        attachmentCollection.setOwner(targetItem);
        return attachmentCollection;
    }

    /**
     * Rebinds the target item, loading only its attachments, and returns that collection.
     * Repeatable errors are retried with the fixed timeout and wait of attempt 5. The check
     * attempts++ > 20 throws on the 22nd failure, or at once for a non-repeatable error.
     */
    private AttachmentCollection relinkAttachmentCollection() {
        int attempts = 0;
        while (true) {
            try {
                exchangeService.setTimeout(RestUtil.getTimeoutByAttempt(5));
                EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);

                Item createdItemTemp = exchangeService.bindToItem(targetItem.getId(),
                        new PropertySet(ItemSchema.Attachments));
                return createdItemTemp.getAttachments();
            } catch (Exception ex) {
                // Keeps the latest EWS exception on the session factory, as restoreAttachment also
                // does.
                getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                boolean repeatableError = EwsUtil.isRepeatableError(ex);
                if (attempts++ > 20 || !repeatableError) {
                    throw CommonException.build(ex,
                            "Failed to bind to {}. Exception is not repeatable. Exception: {}", getItemType(), ex.getMessage());
                }

                long ewsTimeoutByAttempt = EwsUtil.getEwsTimeoutByAttempt(5);
                getSessionFactory().info("Retry attempt to bind to {} \"{}\". Waiting {} ms. Exception: {}",
                        getItemType(),
                        getTargetItemName(),
                        ewsTimeoutByAttempt,
                        ex.getMessage());

                ThreadUtils.sleep(ewsTimeoutByAttempt);
            }
        }
    }

    /**
     * Failures are swallowed, so the attachment is still sent, only without the content id or
     * inline flag.
     */
    private void updateAttachmentInfo(R attachmentRow, Attachment attachment) {
        try {
            attachment.setContentId(attachmentRow.getContentId());
            attachment.setIsInline(attachmentRow.isInline());
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends the given attachments in one createAttachments call and loops until all succeed, the
     * send is skipped or an exception escapes. Both lists must stay index-aligned, because
     * responses are paired with entries by position. After a partial failure, only the failed
     * entries are resent. Thrown errors go through the catch block's rules: rethrow, fall back to
     * one by one, skip, or wait and retry.
     */
    private void restoreAttachment(List<R> attachmentRowsBatch,
                                   List<Attachment> willRestoreAttachments) throws CommonException {
        boolean isWaitForRetry = false;
        int attempts = 0;

        try {
            while (true) {
                //Check Aborted state
                getSessionFactory().isAborted();

                try {
                    getSessionFactory().info("Try to recover list size: " + willRestoreAttachments.size());

                    getSessionFactory().isAborted();

                    exchangeService.setTimeout(RestUtil.getTimeoutByAttempt(5));
                    EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);

                    ServiceResponseCollection<CreateAttachmentResponse> attachments =
                            exchangeService.createAttachments(targetItem.getId().getUniqueId(), willRestoreAttachments);

                    // Anything but an overall Error counts the whole list as processed. Ids are
                    // not added here; the callers add them after this method returns.
                    if (attachments.getOverallResult() != ServiceResult.Error) {
                        getAttachmentDetailedInfo().getProcessedCount().addAndGet(willRestoreAttachments.size());
                        break;
                    }

                    List<Attachment> failureAttachments = new ArrayList<>();
                    List<R> failureAttachmentRows = new ArrayList<>();
                    for (int i = 0; i < attachments.getCount(); i++) {
                        CreateAttachmentResponse resp = attachments.getResponseAtIndex(i);
                        // Successes are recorded at once, so a later fallback or rerun skips them.
                        if (resp.getResult() == ServiceResult.Success) {
                            getAttachmentDetailedInfo().getProcessedCount().incrementAndGet();
                            processedItemAttachmentIds.add(attachmentRowsBatch.get(i).getId());
                        } else {
                            String details = resp.getErrorDetails() != null ? resp.getErrorDetails().toString() : null;
                            getSessionFactory().warn("Attachment recovery error: {}, details: {}",
                                    resp.getErrorMessage(), StringUtils.isEmpty(details) ? "no details" : details);

                            // May throw; the exception lands in the catch below. It returns only
                            // for back-off or count-mismatch responses while attempts < 20, and
                            // those entries are then retried.
                            handleServerError(resp, attempts);

                            failureAttachments.add(willRestoreAttachments.get(i));
                            failureAttachmentRows.add(attachmentRowsBatch.get(i));
                        }
                    }

                    if (failureAttachments.isEmpty()) {
                        //Break while cycle. All OK!
                        break;
                    }

                    // The next pass resends only the failed entries, keeping both lists aligned.
                    willRestoreAttachments = failureAttachments;
                    attachmentRowsBatch = failureAttachmentRows;
                    attempts++;
                } catch (Exception ex) {
                    // Quota errors, including those raised from handleServerError, bypass every
                    // retry and skip rule.
                    if (ex instanceof CommonException && Objects.equals(ExceptionCode.MS_API_QUOTA_EXCEEDED, ((CommonException) ex).getCode())) {
                        //Quota exceeded, rethrow as is
                        throw (CommonException) ex;
                    }

                    // Propagates to recoverAttachments, which relinks the collection and reruns.
                    if (ex.getMessage() != null && ex.getMessage().contains(RELINK_ITEM_ERROR_MSG)) {
                        throw CommonException.build(ex);
                    }

                    getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);

                    // The fallback takes the full lists of the current pass; ids already recorded
                    // are skipped, and each recursive call keeps its own attempts and wait flag.
                    // The break ends this call, so this call's retry loop never resends the batch.
                    if (recoveryAttachmentInBatch && willRestoreAttachments.size() > 1) {
                        getSessionFactory().warn("Impossible to restore attachments in batch, error: {}, will try to restore one by one", ex.getMessage());
                        recoveryAttachmentInBatch = false;
                        for (int i = 0; i < willRestoreAttachments.size(); i++) {
                            if (processedItemAttachmentIds.contains(attachmentRowsBatch.get(i).getId())) {
                                continue;
                            }
                            restoreAttachment(Collections.singletonList(attachmentRowsBatch.get(i)), Collections.singletonList(willRestoreAttachments.get(i)));
                        }
                        break;
                    }

                    // An item over the size limit is skipped under code error3901 and never
                    // retried.
                    if (EwsUtil.isItemExceedsMaxSize(ex)) {
                        CommonException.ignore(ex);
                        getSessionFactory().warn("Impossible to restore attachment: \"{}\", error: {}, (ignored exception), skip it", willRestoreAttachments.get(0).getName(), ex.getMessage());
                        addSkipWarning(attachmentRowsBatch.get(0), ex.getMessage(), NotificationService.ID.error3901);
                        break;
                    }

                    boolean repeatableError = EwsUtil.isRepeatableError(ex);
                    // attempts counts both partial failures and exceptions; with a repeatable
                    // error, the 22nd exception in a row ends the retries.
                    if (attempts++ > 20 || !repeatableError) {

                        // With skipping on, only the first attachment of the list is named in the
                        // warning, even when the list holds several.
                        if (skipFailedAttachments) {
                            CommonException.ignore(ex);
                            getSessionFactory().warn("Impossible to restore attachment: \"{}\", error: {}, (ignored exception), skip it", willRestoreAttachments.get(0).getName(), ex.getMessage());
                            addSkipWarning(attachmentRowsBatch.get(0), ex.getMessage(), NotificationService.ID.error390);
                            break;
                        }

                        if (!repeatableError) {
                            throw CommonException.build(ex,
                                    "Failed to recovery {}. Exception is not repeatable. Exception: {}", getItemType(), ex.getMessage());
                        } else {
                            throw CommonException.build(ex,
                                    "Failed to recovery {}. Max attempts {} reached. Exception: {}", getItemType(), attempts, ex.getMessage());
                        }
                    }

                    // Only one caller at a time can own the shared wait-for-retry flag; others
                    // defer to checkWaitForRetry on each failure. This call, once it owns the
                    // flag, keeps it until the finally block.
                    if (!isWaitForRetry) {
                        if (!getSessionFactory().isWaitForRetry().compareAndSet(false, true)) {
                            getSessionFactory().checkWaitForRetry();
                        } else {
                            isWaitForRetry = true;
                            getSessionFactory().info("Wait for retry flag is set for recover attachment {} \"{}\"", getItemType(), getTargetItemName());
                        }
                    }

                    // Unlike relinking, the wait here grows with the attempt count.
                    long ewsTimeoutByAttempt = EwsUtil.getEwsTimeoutByAttempt(attempts);
                    getSessionFactory().info("Retry attempt to recover {} \"{}\". Attempt {}. Waiting {} ms. Exception: {}",
                            getItemType(),
                            getTargetItemName(),
                            attempts,
                            ewsTimeoutByAttempt,
                            ex.getMessage());

                    ThreadUtils.sleep(ewsTimeoutByAttempt);
                }
            }
        } finally {
            // Releases the shared flag only if this call set it, whatever the outcome.
            if (isWaitForRetry) {
                getSessionFactory().isWaitForRetry().compareAndSet(true, false);
                getSessionFactory().info("Wait for retry flag is released for recover attachment {} \"{}\"", getItemType(), getTargetItemName());
            }
        }
    }

    /**
     * Reads the stored attachment, decodes its base64 content and adds it to the collection under
     * the row's name or the default. It returns the attachment with a size used for batching. Only
     * CONVERT errors fall back to a raw read; other CommonExceptions propagate.
     */
    protected Pair<FileAttachment, Long> prepareFileAttachment(AttachmentCollection collection, PointRow pointRow, R attachmentRow) {
        FileAttachment fileAttachment;
        long size;

        try {
            com.company.office365.outlook.gate.model.item.Attachment<?> att = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getFileDao()
                    .read(attachmentRow, pointRow, com.company.office365.outlook.gate.model.item.Attachment.class, true, getAttachmentBlobPrefix());
            // The size is the length of the base64 text, about 4/3 of the decoded bytes, so
            // batches are sized on encoded length.
            fileAttachment = collection.addFileAttachment(getItemAttachmentName(attachmentRow), Base64.decodeBase64(att.getContentBytes().getBytes(StandardCharsets.UTF_8)));
            size = att.getContentBytes().length();
        } catch (CommonException ex) {
            if (!Objects.equals(ExceptionCode.CONVERT, ex.getCode())) {
                throw ex;
            }

            // conversion failed, read the raw bytes instead
            byte[] bytes = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getFileDao()
                    .readFull(attachmentRow, pointRow, true, getAttachmentBlobPrefix());
            fileAttachment = collection.addFileAttachment(getItemAttachmentName(attachmentRow), bytes);
            // On the raw path the size is the real byte count.
            size = bytes.length;
        }
        return new ImmutablePair<>(fileAttachment, size);
    }

    /**
     * Builds an item attachment whose item carries the stored MIME bytes; the size is the MIME
     * byte count. Any exception is swallowed with a skip warning. If reading fails, the pair holds
     * a null attachment and zero size, which runRecoverAttachments then skips.
     */
    private Pair<ItemAttachment, Long> prepareItemAttachment(Item parentItem, R attachmentRow) {
        EwsUtil.ItemAttachmentProvider itemAttachment = null;
        long size = 0;

        try {
            byte[] bytes = readItemAttachmentMimeBytes(attachmentRow);
            size = bytes.length;

            itemAttachment = new EwsUtil.ItemAttachmentProvider(parentItem);
            itemAttachment.setName(getItemAttachmentName(attachmentRow));

            // The inner item is bound to the provider, and setItem below attaches it, so the
            // provider must exist first.
            Item itemAsAttachment = new Item(itemAttachment);
            itemAsAttachment.setMimeContent(new MimeContent(StandardCharsets.UTF_8.name(), bytes));
            // MAPI message flags property (0x0E07)
            itemAsAttachment.setExtendedProperty(
                    new ExtendedPropertyDefinition(
                            OutlookUtil.PID_TAG_MESSAGE_FLAGS,
                            MapiPropertyType.Integer),
                    1);

            itemAttachment.setItem(itemAsAttachment);
        } catch (Exception ex) {
            CommonException.ignore(ex);
            getSessionFactory().warn("Impossible to recovery attachment: {}, error: {}, will be skipped",
                    attachmentRow.getName(),
                    ex.getMessage());

            addSkipWarning(attachmentRow, ex.getMessage(), NotificationService.ID.error390);
        }

        return new ImmutablePair<>(itemAttachment, size);
    }

    /**
     * Same two-step read as prepareFileAttachment: decoded base64 first, raw bytes only when
     * conversion fails with CONVERT.
     */
    private byte[] readItemAttachmentMimeBytes(R attachmentRow) {
        try {
            com.company.office365.outlook.gate.model.item.Attachment<?> content = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getFileDao()
                    .read(attachmentRow, pointRow, com.company.office365.outlook.gate.model.item.Attachment.class, true, getAttachmentBlobPrefix());
            return Base64.decodeBase64(content.getContentBytes().getBytes(StandardCharsets.UTF_8));
        } catch (CommonException ex) {
            if (!Objects.equals(ExceptionCode.CONVERT, ex.getCode())) {
                throw ex;
            }
        }

        // conversion failed, read the raw bytes instead
        return ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getFileDao()
                .readFull(attachmentRow, pointRow, true, getAttachmentBlobPrefix());
    }

    /**
     * Used in logs and warning paths; a subject that cannot be read yields "unknown".
     */
    private String getTargetItemName() {
        try {
            return targetItem.getSubject();
        } catch (ServiceLocalException e) {
            return "unknown";
        }
    }

    protected abstract String getItemType();

    protected abstract BlobPrefix getAttachmentBlobPrefix();

    private OutlookSessionFactory<?, ?> getSessionFactory() {
        return sessionFactory;
    }

    /**
     * Falls back by row type only when the stored name is null or empty.
     */
    private String getItemAttachmentName(AbstractAttachmentRow attachmentRow) {
        if (StringUtils.isEmpty(attachmentRow.getName())) {
            if (Objects.equals(attachmentRow.getType(), "#microsoft.graph.itemAttachment")) {
                return DEFAULT_ITEM_ATTACHMENT_NAME;
            }

            return DEFAULT_FILE_ATTACHMENT_NAME;
        }

        return attachmentRow.getName();
    }

    /**
     * Decides whether a failed per-attachment response may be retried: returning lets
     * restoreAttachment resend it, and throwing sends control to its catch block. Back-off and
     * count-mismatch errors are retryable only below 20 attempts. Every other message throws, with
     * a distinct text for internal server errors. A null response is ignored.
     */
    private void handleServerError(CreateAttachmentResponse response, int attempts) {
        if (response == null) {
            return;
        }

        // Quota detection is left to EwsUtil, before any retry decision.
        EwsUtil.checkIsQuotaExceededErrorInServiceResponse(response);

        if (EwsUtil.checkIsBackOffMillisecondsErrorResponse(response) && attempts < 20) {
            return;
        }

        if (response.getErrorMessage()
                .contains("The count of retried attachments is not equal to the count of original results")
                && attempts < 20) {
            return;
        }

        if (response.getErrorMessage().contains("An internal server error occurred. The operation failed.")) {
            throw CommonException.build("Cannot create attachment on unmodified item: \"%s\". %s", getTargetItemName(), response.getErrorMessage());
        }

        throw CommonException.build("Cannot create attachment: \"%s\"", response.getErrorMessage());
    }

    protected abstract DetailedInfo getAttachmentDetailedInfo();

    /**
     * Builds location and id paths for a skip warning. Without a folder row, "Inbox" stands in for
     * both the folder id and path. A null row makes the warning item-level; otherwise the
     * attachment's id and name are appended. Example: folder path A/B, subject S and attachment
     * x.pdf give location A/B/S/x.pdf.
     */
    private void addSkipWarning(R attachmentRow, String skipReason, NotificationService.ID notificationId) {
        String folderRowExternalId = parentFolderRow != null ? parentFolderRow.getExternalId() : "Inbox";
        String internalId = String.join("/", folderRowExternalId, CommonUtils.readValue(() -> targetItem.getId().getUniqueId(), getTargetItemName()));
        String folderPath = parentFolderRow != null ? OutlookUtil.getFullFolderPath(getSessionFactory(), parentFolderRow) : "Inbox";
        String path = String.join("/", folderPath, getTargetItemName());
        String sourceObject = getTargetItemName();

        if (attachmentRow != null) {
            internalId = String.join("/", internalId, attachmentRow.getId());
            path = String.join("/", path, attachmentRow.getName());
            sourceObject = attachmentRow.getName();
        }

        // The notification is always filed under error390; the passed id appears only as the
        // system error code, which lets error3901 skips be told apart.
        getSessionFactory().addWarning(
                NotificationService.ID.error390,
                new ExtendedInfo()
                        .setLocation(path)
                        .setInternalId(internalId)
                        .setDateTime(DateTime.now())
                        .setSourceObject(sourceObject)
                        .setSystemErrorCode(notificationId.name())
                        .setErrorDescription("Impossible to recovery attachment: " + skipReason));
    }
}
