/*
 * Pulls attachment download requests from an input queue, fetches each body as a stream through
 * the session's attachment gate, and offers the completed result with its still-open stream to an
 * output queue. work() keeps polling until the queue yields nothing and the shared finished flag
 * is set, and process() handles one item, waiting for the server's retry-after delay between HTTP
 * attempts. Items that fail in recognised ways are reported as warnings and dropped without
 * reaching the output queue. An item whose retries run out is marked failed and registered as an
 * error.
 */
package com.company.office365.outlook.handler.backup.worker;

import com.company.core.data.GateCriteria;
import com.company.core.process.ProcessData;
import com.company.core.process.ProcessResult;
import com.company.core.util.RestUtil;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.QueueUtils;
import com.company.product.util.StreamUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;
import com.company.controller.data.ExtendedInfo;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * R is the row describing the attachment, and its concrete type decides how warnings describe the
 * item's location.
 */
public class ContentLoader<R extends Row, S extends OutlookSessionFactory<?, ?>> extends AbstractLoader<InputStream, R, S> {

    /**
     * Receives only successful results, and this class never closes the stream inside them.
     */
    private BlockingQueue<ProcessResult<InputStream, R>> outputQueue;

    public ContentLoader(S sessionFactory,
                         BlockingQueue<ProcessData<InputStream, R>> inputQueue,
                         BlockingQueue<ProcessResult<InputStream, R>> outputQueue,
                         AtomicBoolean finished) {
        super(sessionFactory, inputQueue, finished);

        this.outputQueue = outputQueue;
    }

    @Override
    protected void work() {
        ProcessData<InputStream, R> processData;

        while (true) {

            // A null poll only means nothing arrived within the short wait. The loop ends only
            // when the queue is empty and the finished flag is set, so items queued before the
            // flag is raised are still processed.
            processData = QueueUtils.shortPoll(getAttachments());

            if (Objects.isNull(processData)) {
                if (isFinished()) {
                    return;
                } else {
                    continue;
                }
            }

            process(processData);
        }
    }

    @Override
    protected void complete(ProcessData<InputStream, R> processData) {
        // Reached only after a successful download, so failed and skipped items never reach the
        // output queue.
        QueueUtils.offer(processData.getResult(), outputQueue);
    }

    /**
     * Returning false lets a RESOURCE_NOT_FOUND error fall through to skipItem and the retry
     * count; a subclass returning true ends that item with nothing further done here.
     */
    protected boolean handleNotFound(ProcessData<InputStream, R> holder) {
        return false;
    }

    /**
     * Downloads the attachment content through the attachment gate and passes the result on, retrying on failures
     */
    protected void process(ProcessData<InputStream, R> processData) {
        ProcessResult<InputStream, R> processResult = processData.getResult();
        R row = processResult.getInherited();
        // Shared by the gateway-timeout check and the general failure check below. The
        // post-increment comparison first passes when the value is already 21, so the 22nd counted
        // failure stops retrying.
        int repeats = 0;

        while (true) {

            // The headers are applied again on every attempt, asking for the raw binary body.
            GateCriteria criteria = processData.getCriteria()
                    .setHeader("Accept-Charset", StandardCharsets.UTF_8.displayName())
                    .setHeader("Accept", "application/octet-stream");

            ResponseEntity<InputStream> responseEntity = null;

            try {
                responseEntity = getSessionFactory().getGateFactory().getAttachmentGate().get(
                        criteria, new ParameterizedTypeReference<InputStream>() {}
                );

                HttpStatus statusCode = (HttpStatus) responseEntity.getStatusCode();

                // Only a gateway timeout advances the retry count here; other statuses rejected by
                // validateResponse just wait and retry.
                if (!validateResponse(statusCode)) {
                    getSessionFactory().info("Received HTTP status: \"{}\"", statusCode);

                    // Once repeats reaches 21, RETRY_REACHED is thrown inside the try, so it lands
                    // in the catch below. That closes and sleeps again and then handles it like
                    // any other failure, and with repeats by then at 22 the final limit check also
                    // passes.
                    if (Objects.equals(HttpStatus.GATEWAY_TIMEOUT, statusCode) && repeats++ > 20) {
                        throw CommonException.newBuilder()
                                .setCode(ExceptionCode.RETRY_REACHED)
                                .build();
                    }

                    // The unused body is closed before waiting so it is not left open across the
                    // retry.
                    StreamUtils.close(responseEntity.getBody());
                    ThreadUtils.sleep(RestUtil.getRetryAfter(responseEntity.getHeaders()), TimeUnit.SECONDS);
                    continue;
                }

                // The open stream becomes the result and is not closed here, because it is read
                // after complete() hands it on.
                processResult.successful(responseEntity.getBody());

                complete(processData);
                return;
            } catch (Throwable e) {
                // responseEntity is null when the gate call itself threw, and in that case the
                // next attempt follows with no delay.
                if (Objects.nonNull(responseEntity)) {
                    StreamUtils.close(responseEntity.getBody());
                    ThreadUtils.sleep(RestUtil.getRetryAfter(responseEntity.getHeaders()), TimeUnit.SECONDS);
                }

                // A FileNotFoundException means the repository host flagged the file as malware: warn with
                // all available details about the item and skip it.
                if (ThrowableUtils.getReason(e) instanceof FileNotFoundException) {
                    String location = "";
                    String sourceObject = "";

                    // Mail and calendar attachments get a readable folder/subject/name location
                    // through DAO lookups. Any other row type falls back to details from the
                    // exception message and request URI, with an empty source object.
                    if (row instanceof MailAttachmentRow) {
                        MailAttachmentRow attachmentRow = (MailAttachmentRow) row;
                        MessageRow messageRow = getSessionFactory().getDaoFactory().getMessageDao().get(attachmentRow.getMessageId());
                        FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(messageRow.getFolderId());

                        location = String.join("/",
                                OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow), messageRow.getSubject(), attachmentRow.getName()
                        );

                        sourceObject = attachmentRow.getName();

                    } else if (row instanceof CalendarAttachmentRow) {
                        CalendarAttachmentRow calendarAttachmentRow = (CalendarAttachmentRow) row;
                        CalendarRow calendarRow = getSessionFactory().getDaoFactory().getCalendarDao().get(calendarAttachmentRow.getCalendarId());
                        FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(calendarRow.getFolderId());

                        location = String.join("/",
                                OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow), calendarRow.getSubject(), calendarAttachmentRow.getName()
                        );

                        sourceObject = calendarAttachmentRow.getName();
                    } else {
                        location = StringUtils.getDetails(e.getMessage(), criteria.getUri());
                    }

                    String full = String.format("File detected as malware on repo host \"%s\"! Skip...", location);

                    getSessionFactory().warn(full);
                    getSessionFactory().addWarning(
                            NotificationService.ID.error302,
                            new ExtendedInfo()
                                    .setLocation(location)
                                    .setInternalId(criteria.getUri())
                                    .setDateTime(DateTime.now())
                                    .setSourceObject(sourceObject)
                                    .setSystemErrorCode(NotificationService.ID.error302.name())
                                    .setErrorDescription(full)
                    );

                    if (getSessionFactory().isDebug()) {
                        getSessionFactory().error(e);
                    }
                    // Returning without complete() or failed() drops the item from the output.
                    return;
                } else if (e instanceof CommonException && row instanceof MailAttachmentRow) {
                    CommonException commonException = (CommonException) e;
                    MailAttachmentRow attachmentRow = (MailAttachmentRow) row;

                    MessageRow messageRow = getSessionFactory().getDaoFactory().getMessageDao().get(attachmentRow.getMessageId());
                    FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(messageRow.getFolderId());

                    String location = String.join("/",
                            OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow), messageRow.getSubject(), attachmentRow.getName()
                    );

                    String sourceObject = attachmentRow.getName();

                    // The description falls back to the exception message when it is empty.
                    getSessionFactory().addWarning(
                            NotificationService.ID.error276,
                            new ExtendedInfo()
                                    .setLocation(location)
                                    .setInternalId(criteria.getUri())
                                    .setDateTime(DateTime.now())
                                    .setSourceObject(sourceObject)
                                    .setSystemErrorCode(NotificationService.ID.error276.name())
                                    .setErrorDescription(
                                            commonException.getDescription().isEmpty()
                                                    ? commonException.getMessage()
                                                    : commonException.getDescription()
                                    )
                    );

                    getSessionFactory().warn("Skip item \"{}\"", row);
                    return;
                } else if (e instanceof CommonException && Objects.equals(((CommonException) e).getCode(), ExceptionCode.RESOURCE_NOT_FOUND) && handleNotFound(processData)) {
                    return;
                }

                // Reached only when none of the specific cases above ended processing; skipItem
                // decides whether this error drops the item.
                if (skipItem(e, processData.getCriteria())) {
                    getSessionFactory().warn("Skip item \"{}\"", row);
                    return;
                }

                // When the limit passes, OutlookUtil.isRetryReached may settle the item itself.
                // Otherwise the result is marked failed, logged and registered, but still not
                // offered to the output queue; below the limit the loop repeats with a fresh
                // request.
                if (repeats++ > 20) {
                    if (OutlookUtil.isRetryReached(e, getSessionFactory(), criteria.getUri())) {
                        return;
                    }

                    processResult.failed(e);

                    getSessionFactory().error("Content loader failed...", e);
                    getSessionFactory().registerError(e);
                    return;
                }
            }
        }
    }
}
