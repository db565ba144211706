/*
 * Uploads large attachments in chunks through an upload session and cleans up sessions that break.
 * largeUpload opens the session with the inherited create. The caller then passes each chunk to
 * uploadContent, which PUTs one byte range. It returns the next offset to send, 0 when the upload
 * is finished or abandoned, or -1 when the chunk cannot be recovered. A 200 response is turned
 * into the next offset by parseNextExpectedOffset. Failures go through removedUpload, which
 * deletes the session and decides whether an error is still raised. Retries wait for the server's
 * retry-after delay and share one 20-attempt counter per chunk.
 */
package com.company.office365.outlook.gate.impl;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.util.LoggerUtils;
import com.company.core.util.RestUtil;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.AttachmentGate;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.Error;
import com.company.office365.outlook.gate.model.item.UploadSessionResponse;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.ThreadUtils;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Gate for attachment items; the two upload methods add chunked-upload handling on top of the
 * inherited create, exec and remove calls.
 */
public class AttachmentGateImpl extends AbstractOffice365Gate<Attachment> implements AttachmentGate {

    public AttachmentGateImpl(OutlookSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    @Override
    public UploadSessionResponse largeUpload(GateCriteria criteria) {
        // Creates the upload session, reading the response as an UploadSessionResponse rather than
        // as an Attachment.
        return create(criteria, new ParameterizedTypeReference<UploadSessionResponse>() {
        });
    }

    @Override
    public long uploadContent(String url, long off, byte[] buffer, long totalSize, String name) {
        // A negative offset, such as the -1 this method returns for an unrecoverable chunk, is
        // handed straight back without sending any request.
        if (off < 0) {
            return off;
        }
        // The end of Content-Range is inclusive: a 4-byte buffer at offset 10 of a 100-byte file
        // gives "bytes 10-13/100".
        long range = off + buffer.length - 1;
        String contentRange = String.format("bytes %s-%s/%s", off, range, totalSize);
        // The chunk goes out as a pre-authenticated PUT of raw bytes, flagged as an upload, with
        // both timeouts taken from RestUtil for attempt 5.
        GateCriteria criteria = GateCriteria.create(url)
                .setHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM_VALUE)
                .setConnectTimeout(RestUtil.getTimeoutByAttempt(5))
                .setReadTimeout(RestUtil.getTimeoutByAttempt(5))
                .setHeader(HttpHeaders.CONTENT_RANGE, contentRange)
                .setBody(buffer, BodyFormat.BYTE_ARRAY)
                .setHttpMethod(HttpMethod.PUT)
                .setPreAuthenticated(true)
                .setUpload(true);
        getSessionFactory().info("{}: {}", HttpHeaders.CONTENT_RANGE, contentRange);
        // The InvalidStart and internal-error branches share this counter, so together they retry
        // one chunk at most 20 times.
        int attempts = 0;
        while (true) {
            ResponseEntity<UploadSessionResponse> responseEntity;
            try {
                responseEntity = bodyExec(criteria, new ParameterizedTypeReference<UploadSessionResponse>() {
                });
            } catch (CommonException ex) {
                // Only PARSE errors are absorbed; they become a body-less 500 so that the
                // internal-error branch below resends the same chunk.
                if (!Objects.equals(ex.getCode(), ExceptionCode.PARSE)) {
                    throw ex;
                }
                // If PARSE error occurred try another time to upload the same chunk
                responseEntity = new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
            }
            // A 201 means the final chunk was accepted, and the caller receives 0.
            if (Objects.equals(HttpStatus.CREATED, responseEntity.getStatusCode())) {
                // All done, the file is uploaded
                return 0L;
            }

            // A missing body or error becomes an empty object, so error.getCode() can be compared
            // without null checks; a synthetic 500 has no body.
            UploadSessionResponse body = CommonUtils.valueOrDefault(responseEntity.getBody(), UploadSessionResponse::new);
            Error error = CommonUtils.valueOrDefault(body.getError(), Error::new);
            switch (responseEntity.getStatusCode()) {
                // A 200 means more chunks are expected; the next offset comes from the server's
                // reply, not from off + buffer.length.
                case HttpStatus.OK -> {
                    return parseNextExpectedOffset(body, url);
                }
                case HttpStatus.NOT_FOUND, HttpStatus.BAD_REQUEST -> {
                    // On InvalidStart with retries left, the method sleeps and resends the same
                    // range. Once 20 retries are used, the chunk is skipped and the offset just
                    // past it is returned, e.g. off 10 with 4 bytes returns 14.
                    if (Objects.equals("InvalidStart", error.getCode())) {
                        if (attempts++ < 20) {
                            ThreadUtils.sleep(RestUtil.getRetryAfter(responseEntity.getHeaders()), TimeUnit.SECONDS);
                            getSessionFactory().warn("MS Graph {} error... Retry exec {}", error.getCode(), attempts);
                            continue;
                        } else {
                            getSessionFactory().info("Try to skip this range \"{}\" to \"{}\"", off, off + buffer.length);
                            return off + buffer.length;
                        }

                    }
                    // Other 400 and 404 errors default to BAD_UPLOAD_REQUEST, narrowed to
                    // ITEM_NOT_FOUND or MESSAGE_SIZE_EXCEEDED for those two error codes.
                    CommonException.Builder builder = CommonException.newBuilder()
                            .setMessage("Failed upload attachment chunk: %s - %s", error.getCode(), error.getMessage())
                            .setCode(ExceptionCode.BAD_UPLOAD_REQUEST);
                    if ("ErrorItemNotFound".equals(error.getCode())) {
                        builder.setCode(ExceptionCode.ITEM_NOT_FOUND);
                    }
                    if ("ErrorMessageSizeExceeded".equals(error.getCode())) {
                        builder.setCode(ExceptionCode.MESSAGE_SIZE_EXCEEDED);
                    }
                    // The error is thrown only when removedUpload returns true. False means an
                    // attachment with this name already exists, so 0 reports the upload as
                    // finished.
                    if (removedUpload(url, name)) {
                        throw builder.build();
                    } else {
                        return 0L;
                    }
                }
                case HttpStatus.INTERNAL_SERVER_ERROR -> {
                    // Server errors, mapped PARSE errors included, are resent after the
                    // retry-after delay while the shared counter allows.
                    if (attempts++ < 20) {
                        ThreadUtils.sleep(RestUtil.getRetryAfter(responseEntity.getHeaders()), TimeUnit.SECONDS);
                        getSessionFactory().warn("MS Graph Internal error... Retry exec {}", attempts);
                        continue;
                    }
                    // Once retries run out, a notification warning is added, the error is logged
                    // with the chunk's bytes in Base64, the session is removed, and -1 tells the
                    // caller to give up on this attachment.
                    getSessionFactory().addWarning(NotificationService.ID.error279);
                    CommonException ex = CommonException.newBuilder()
                            .setCode(ExceptionCode.MS_GRAPH_INTERNAL_ERROR)
                            .setMessage("Upload error \"%s - %s\", url: \"%s\", data: \"%s\"",
                                    error.getCode(), error.getMessage(), url, LoggerUtils.objectToBase64(buffer))
                            .build();
                    getSessionFactory().error("Attachment cannot be recovered. skipped...", ex);
                    ApplicationContextProvider.getErrorLogger().error(ex.getLocalizedMessage(), ex);
                    removedUpload(url, name);
                    return -1L;
                }
                default -> {
                    // Any other status removes the session first and then throws; quota errors
                    // carry a dedicated id and code so callers can tell them apart.
                    removedUpload(url, name);
                    if ("ErrorQuotaExceeded".equals(error.getCode())){
                        throw CommonException.newBuilder()
                                .setId(PrimaryProtocolExtender.ErrorCode.MS_API_QUOTA_EXCEEDED.getCode())
                                .setCode(ExceptionCode.MS_API_QUOTA_EXCEEDED)
                                .setMessage("Fail to upload large attachment \"%s\" [%s], details: \"%s - %s\"!",
                                        url, responseEntity.getStatusCode(), error.getCode(), error.getMessage())
                                .build();
                    }

                    throw CommonException.build("Fail to upload large attachment \"%s\" [%s], details: \"%s - %s\"!",
                            url, responseEntity.getStatusCode(), error.getCode(), error.getMessage());
                }
            }
        }
    }

    /**
     * Parses the start of the first entry in nextExpectedRanges: "26-" and "26-99" both give 26,
     * and an entry without a dash is parsed whole. A missing list, an empty list or a non-numeric
     * start gives -1, which ends the upload in uploadContent's caller.
     */
    private long parseNextExpectedOffset(UploadSessionResponse body, String url) {
        List<String> nextExpectedRanges = body.getNextExpectedRanges();
        if (nextExpectedRanges != null && !nextExpectedRanges.isEmpty()) {
            String range = nextExpectedRanges.get(0);
            int dashIndex = range.indexOf('-');
            String start = (dashIndex >= 0) ? range.substring(0, dashIndex) : range;

            try {
                return Long.parseLong(start);
            } catch (NumberFormatException ex) {
                getSessionFactory().warn("Unparseable nextExpectedRanges value \"{}\" for upload session \"{}\"", range, url);
                return -1L;
            }
        } else {
            getSessionFactory().warn("MS Graph 200 response had no nextExpectedRanges for upload session \"{}\"", url);
            return -1L;
        }
    }

    /**
     * Returns true when the session is deleted, and also when deletion fails and the follow-up
     * check cannot run. Returns false only when deletion fails and the message already lists an
     * attachment with this name.
     */
    private boolean removedUpload(String url, String name) {
        try {
            getSessionFactory().info("Remove the broken upload resource \"{}\"", url);
            this.remove(GateCriteria.create(url).setPreAuthenticated(true));
            return true;
        } catch (Exception ex) {
            CommonException.ignore(ex);
            getSessionFactory().error("Failed to remove upload session", ex);
            try {
                // The parent item's path is taken from the upload URL, from "users" up to the
                // character before "AttachmentSessions", with "attachments" appended. If either
                // marker is absent, substring throws and the method falls through to true.
                String attachmentPath = String.join("/",
                        url.substring(url.indexOf("users"), url.indexOf("AttachmentSessions") - 1),
                        "attachments");
                List<Attachment> attachments =
                        ((OutlookGateFactory) getSessionFactory().getGateFactory()).getAttachmentGate()
                                .list(Office365Util.createCriteriaV1(attachmentPath)
                                        .setParam("$select", "id,name"));
                return attachments.stream().noneMatch(n -> Objects.equals(n.getName(), name));
            } catch (Exception ex2) {
                CommonException.ignore(ex2);
                getSessionFactory().error("Failed to remove uploaded attachment", ex2);
            }
        }
        // Reached when both removal and the attachment lookup fail, so the caller still throws or
        // reports the chunk as lost.
        return true;
    }
}
