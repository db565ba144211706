/*
 * Restores one backed-up Outlook attachment through MS Graph, choosing the route from the row's
 * type string. Item attachments are read back as MIME, parsed into a message with its stored
 * identity and metadata cleared, and posted through the v1 base API. Reference attachments take
 * their link properties from the stored blob and are posted once through the beta API. File
 * attachments are posted directly when small, or otherwise streamed in chunks into an upload
 * session, from either the decoded object blob or the raw stored file. basePath is the attachments
 * endpoint that every post and createUploadSession call targets.
 */
package com.company.office365.outlook.handler.recovery.msgraph;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.handler.VoidHandler;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.AbstractAttachmentRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.LargeAttachmentItem;
import com.company.office365.outlook.gate.model.item.LargeAttachmentRequest;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.gate.model.item.UploadSessionResponse;
import com.company.office365.outlook.util.MimeMessageParseHelper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.tuple.Pair;

/**
 * R is the stored attachment row type and S the session factory that supplies logging, DAOs and
 * gates.
 */
public class MGAttachmentRecoveryHandler<R extends AbstractAttachmentRow, S extends OutlookSessionFactory<?, ?>> extends VoidHandler<S> {
    /**
     * Fallback names that getItemAttachmentName uses when the row has no name, chosen by whether
     * the row is an item attachment.
     */
    private final static String DEFAULT_ITEM_ATTACHMENT_NAME = "item attachment.eml";
    private final static String DEFAULT_FILE_ATTACHMENT_NAME = "file attachment.dat";

    /**
     * Attachments collection path for the target item; createUploadSession is appended to it for
     * large uploads.
     */
    private final String basePath;
    private final PointRow pointRow;
    private final BlobPrefix blobPrefix;
    private final R attachmentRow;

    public MGAttachmentRecoveryHandler(String basePath, PointRow pointRow, BlobPrefix blobPrefix, R attachmentRow) {
        this.basePath = basePath;
        this.pointRow = pointRow;
        this.blobPrefix = blobPrefix;
        this.attachmentRow = attachmentRow;
    }

    @Override
    protected void voidHandle() {
    	getSessionFactory().info("Try to recover \"{}\" ({}) attachment with \"{}\" type", attachmentRow.getName(), attachmentRow.getExternalId(), attachmentRow.getType());
    	// The type strings are Graph OData type names; any other value aborts the restore of this
    	// attachment with an exception.
    	switch (attachmentRow.getType()) {
		case "#microsoft.graph.itemAttachment": restoreItemAttachment(attachmentRow); break;
		case "#microsoft.graph.referenceAttachment": restoreReferenceAttachment(attachmentRow, basePath); break;
		case "#microsoft.graph.fileAttachment": restoreFileAttachment(attachmentRow, basePath); break;
		default: throw CommonException.build("Attachment \"%s\" has unsupported \"%s\" type", attachmentRow.getName(), attachmentRow.getType()); 
    	}
    }
    
    /**
     * The blob is first read as a serialized Attachment whose base64 contentBytes hold the MIME.
     * If that read fails with a CONVERT error, the blob is taken to be the raw MIME and is read in
     * full instead. Any other error propagates.
     */
    private void restoreItemAttachment(R attachmentRow) {
    	Attachment<com.company.office365.outlook.gate.model.item.Message> attachment = ApplicationContextProvider
        		.getConversionService().convert(attachmentRow, Attachment.class);
        // Name, size, modification time and id are reset so the request carries only the name and
        // content.
        attachment.setName(getItemAttachmentName());
        attachment.setSize(null);
        attachment.setLastModifiedDateTime(null);
        attachment.setId(null);
        byte[] mimeBytes;
        try {
            @SuppressWarnings("unchecked")
			Attachment<?> content = getSessionFactory().getDaoFactory().getFileDao().read(attachmentRow, pointRow, Attachment.class, SessionUtil.isV3(getSessionFactory(), pointRow), blobPrefix);
            mimeBytes = Base64.decodeBase64(content.getContentBytes());
        } catch (CommonException ex) {
            if (Objects.equals(ex.getCode(), ExceptionCode.CONVERT)) {
                mimeBytes = getSessionFactory().getDaoFactory().getFileDao().readFull(attachmentRow, pointRow, SessionUtil.isV3(getSessionFactory(), pointRow), blobPrefix);
                getSessionFactory().log("received attachment data instead of object", attachmentRow);
            } else {
                throw ex;
            }
        }
        Pair<Message, List<Attachment<?>>> parsed = MimeMessageParseHelper.parseMimeBytes(getSessionFactory(), mimeBytes);
        Message item = parsed.getLeft();
        List<Attachment<?>> nestedAttachments = parsed.getRight();
        if (!nestedAttachments.isEmpty()) {
            getSessionFactory().warn("Item attachment \"{}\" carries {} nested attachment(s) that MS Graph API does not support restoring together with the parent item; they will be dropped", attachment.getName(), nestedAttachments.size());
        }
        // Clears the stored message's ids, timestamps, thread, folder, preview, link, header and
        // extended-property fields, so only its content is sent. hasAttachments is set to false to
        // match the attachment list, which is cleared below.
        item.setId(null);
        item.seteTag(null);
        item.setChangeKey(null);
        item.setLastModifiedDateTime(null);
        item.setCreatedDateTime(null);
        item.setReceivedDateTime(null);
        item.setSentDateTime(null);
        item.setConversationId(null);
        item.setParentFolderId(null);
        item.setBodyPreview(null);
        item.setUniqueBody(null);
        item.setWebLink(null);
        item.setDraft(null);
        item.setInReplyTo(null);
        item.setInternetMessageHeaders(null);
        item.setSingleValueExtendedProperties(null);
        item.setAttachments(null);
        item.setHasAttachments(false);
        // The parsed message may lack an OData type, so the plain message type is filled in.
        if (item.getType() == null) {
        	item.setType("#microsoft.graph.message");
        }
		attachment.setItem(item);
    	createBaseAttachment(attachment);
    }
    
    /**
     * Metadata comes from the row and the link fields (URLs, provider, permission, folder flag)
     * from the stored blob. Unlike the other routes, this call uses the beta endpoint, has a
     * one-minute timeout and is not retried.
     */
    private void restoreReferenceAttachment(R attachmentRow, String basePath) {
    	Attachment<?> attachment =  ApplicationContextProvider.getConversionService().convert(attachmentRow, Attachment.class);
        attachment.setSize(null);
        @SuppressWarnings("unchecked")
		Attachment<?> content =  getSessionFactory().getDaoFactory().getFileDao().read(attachmentRow, pointRow, Attachment.class, SessionUtil.isV3(getSessionFactory(), pointRow), blobPrefix);
        attachment.setSourceUrl(content.getSourceUrl());
        attachment.setProviderType(content.getProviderType());
        attachment.setThumbnailUrl(content.getThumbnailUrl());
        attachment.setPreviewUrl(content.getPreviewUrl());
        attachment.setPermission(content.getPermission());
        attachment.setFolder(content.isFolder());
        attachment.setLastModifiedDateTime(null);
        attachment.setId(null);
        GateCriteria referenceCriteria = Office365Util.createCriteriaBeta(basePath)
	   		 .setBody(attachment, BodyFormat.OBJECT)
	   		 .setReadTimeout((int) Constants.MILLIS_IN_MINUTE);
        getSessionFactory().getGateFactory().getAttachmentGate().create(referenceCriteria);
    }
    
    /**
     * The object/raw decision made here is passed on as a flag that controls size calculation, the
     * base-API shortcut and the content source during upload.
     */
    protected void restoreFileAttachment(R attachmentRow, String basePath) {
        Attachment<?> objectContent = readObjectBlobIfPresent(attachmentRow);
        Attachment<?> attachment = prepareFileAttachment(attachmentRow, objectContent);
        recoveryAttachmentFile(attachmentRow, attachment, basePath, Objects.nonNull(objectContent));
    }
    
    /**
     * Returns null when the blob cannot be converted to an Attachment (CONVERT), which marks it as
     * raw file bytes. Any other CommonException is rethrown.
     */
    private Attachment<?> readObjectBlobIfPresent(R attachmentRow) {
        try {
            @SuppressWarnings("unchecked")
			Attachment<?> content = getSessionFactory().getDaoFactory().getFileDao().read(attachmentRow, pointRow, Attachment.class, SessionUtil.isV3(getSessionFactory(), pointRow), blobPrefix);
            return content;
        } catch (CommonException ex) {
            if (Objects.equals(ex.getCode(), ExceptionCode.CONVERT)) {
                return null;
            } else {
                throw ex;
            }
        }
    }

    /**
     * Content fields are copied only from an object blob. For a raw blob, contentBytes stays as
     * the conversion left it and is loaded later only if the SMALL_SIZE fallback needs it.
     */
    protected Attachment<?> prepareFileAttachment(R attachmentRow, Attachment<?> objectContent) {
        Attachment<?> attachment = ApplicationContextProvider
            .getConversionService().convert(attachmentRow, Attachment.class);
        if (Objects.nonNull(objectContent)) {
            attachment.setContentLocation(objectContent.getContentLocation());
            attachment.setContentBytes(CommonUtils.valueOrEmpty(objectContent.getContentBytes()));
            attachment.setContentId(objectContent.getContentId());
        }
        attachment.setLastModifiedDateTime(null);
        attachment.setId(null);
        return attachment;
    }

    private void recoveryAttachmentFile(R attachmentRow, Attachment<?> attachmentRestoreItem, String basePath, boolean objectBlob) {
    	getSessionFactory().info("Try to upload attachment using session API");
    	// Upload sessions are created on the beta endpoint under the attachments path.
    	String path = String.join("/", basePath, "createUploadSession");
        long totalSize = getTotalSize(attachmentRow, attachmentRestoreItem, objectBlob);
        getSessionFactory().info("Blob file is object: {}, size: {}", objectBlob, totalSize);
        // Small object blobs are first tried through the base API, falling back to an upload session
        if (totalSize < 3145728L && objectBlob) {
            // 3145728 bytes is 3 MiB. Any Throwable from the base attempt is swallowed, so a
            // failed small upload falls through to the upload-session path below.
            try {
                createBaseAttachment(attachmentRestoreItem);
                return;
            } catch (Throwable ignore) {
                CommonException.ignore(ignore);
            }
        }
        // The session request declares the full size up front, and the chunk uploads below must
        // add up to exactly totalSize bytes.
        LargeAttachmentItem item = new LargeAttachmentItem();
        item.setName(getItemAttachmentName());
        item.setSize(totalSize);
        item.setType("file");
	    GateCriteria criteria = Office365Util.createCriteriaBeta(path)
                  .setBody(new LargeAttachmentRequest(item), BodyFormat.OBJECT)
                  .setReadTimeout((int) Constants.MILLIS_IN_MINUTE);
	    // i counts all failed attempts; itemNotFoundRetries only numbers the ITEM_NOT_FOUND
	    // retries in the log.
	    int i = 0;
	    int itemNotFoundRetries = 0;
        // Each pass creates a fresh upload session and restarts from offset 0. i increases on
        // every failure, so ITEM_NOT_FOUND and BAD_UPLOAD_REQUEST are retried only while i < 20,
        // giving at most 20 sessions. On the 20th such failure, control falls to the final else
        // and rethrows. There is no delay between attempts.
        while (true) {
            try {
                UploadSessionResponse attachmentResponse = getSessionFactory().getGateFactory().getAttachmentGate().largeUpload(criteria);
                // An AtomicLong lets the chunk callback update the offset from inside the lambda.
                // Each upload returns the next expected range, and confirmChunkUploaded turns it
                // into the offset for the next chunk.
                AtomicLong offset = new AtomicLong(0);
                String uploadUrl = attachmentResponse.getUploadUrl();
                if (objectBlob) {
                	// An object blob's content is already in memory as base64, so it is decoded
                	// and fed to readTo in ATTACHMENT_UPLOAD_CHUNK_SIZE chunks.
                	getSessionFactory().getDaoFactory().getFileDao().readTo(new ByteArrayInputStream(Base64.decodeBase64(attachmentRestoreItem.getContentBytes())),
                			buffer -> {
					                    long nextRange = getSessionFactory().getGateFactory().getAttachmentGate()
					                                                               .uploadContent(uploadUrl, offset.get(), buffer, totalSize, getItemAttachmentName());
					                    offset.set(OutlookUtil.confirmChunkUploaded(nextRange));
                                	}, OutlookUtil.ATTACHMENT_UPLOAD_CHUNK_SIZE);
                } else {
                	// A raw blob is streamed from storage in the same chunk size, so the whole
                	// file is never loaded into memory on this path.
                	getSessionFactory().getDaoFactory().getFileDao().readTo(attachmentRow, pointRow,
	                                            buffer -> {
	                                                long nextRange = getSessionFactory().getGateFactory().getAttachmentGate()
	                                                           .uploadContent(uploadUrl, offset.get(), buffer, totalSize, getItemAttachmentName());
	                                                offset.set(OutlookUtil.confirmChunkUploaded(nextRange));
	                                            }, SessionUtil.isV3(getSessionFactory(), pointRow), blobPrefix, OutlookUtil.ATTACHMENT_UPLOAD_CHUNK_SIZE);
                }
                return;
            } catch (CommonException ex) {
                i++;
                if (Objects.equals(ex.getCode(), ExceptionCode.ITEM_NOT_FOUND) && i < 20) {
                    getSessionFactory().info("Endless repetition to upload attachment content. Attempt: {}", ++itemNotFoundRetries);
                    continue;
                }
                getSessionFactory().warn("Failed to upload attachment using session API. Attempt: {}, code: {}", i, ex.getCode());
                // BAD_UPLOAD_REQUEST is logged as an error and then falls out of the catch, so the
                // loop starts a new session.
                if (Objects.equals(ex.getCode(), ExceptionCode.BAD_UPLOAD_REQUEST) && i < 20) {
                	getSessionFactory().error("Reset upload attachment content", ex);
                } else if (Objects.equals(ex.getCode(), ExceptionCode.MESSAGE_SIZE_EXCEEDED)) {
                    throw ex;
                } else if (Objects.equals(ex.getCode(), ExceptionCode.SMALL_SIZE)) {
                    // The server rejected the session as too small, so the attachment is posted
                    // through the base API instead. A raw blob's bytes were never loaded, so they
                    // are read in full and base64-encoded first.
                    if (!objectBlob) {
                    	byte[] bytes = getSessionFactory().getDaoFactory().getFileDao().readFull(attachmentRow, pointRow, SessionUtil.isV3(getSessionFactory(), pointRow), blobPrefix);
                    	attachmentRestoreItem.setContentBytes(Base64.encodeBase64String(bytes));
                    }
                    createBaseAttachment(attachmentRestoreItem);
                    return;
                } else {
                    throw ex;
                }
            }
        }
    }
   
    /**
     * Posts the attachment JSON to the v1 endpoint. A failure is logged with the attempt count i
     * before i is incremented, and the exception is rethrown once i reaches 20. That allows 21
     * attempts (logged 0 to 20), with no pause between them.
     */
    private void createBaseAttachment(Attachment<?> attachmentRestoreItem) {
    	getSessionFactory().info("Try to upload attachment using base API");
    	GateCriteria criteria = Office365Util.createCriteriaV1(basePath)
	   		 .setBody(attachmentRestoreItem, BodyFormat.OBJECT)
	   		 .setReadTimeout((int) Constants.MILLIS_IN_MINUTE);
    	int i = 0;
    	while (true) {
    		try {
    			getSessionFactory().getGateFactory().getAttachmentGate().create(criteria);
    			break;
    		} catch (CommonException ex) {
    			getSessionFactory().warn("Failed to upload attachment using base API. Attempt: {}, code: {}", i, ex.getCode());
                if (i++ >= 20) {
                    throw ex;
                }
    		}
    	}
    }
    
    /**
     * For an object blob the size is the decoded content length. For a raw blob it comes from the
     * stored file's length on V3 points, or otherwise from the DAO's blob size.
     */
    private long getTotalSize(R attachmentRow, Attachment<?> attachmentRestoreItem, boolean objectBlob) {
        if (objectBlob) {
            return Base64.decodeBase64(attachmentRestoreItem.getContentBytes()).length;
        } else {
            boolean isV3 = SessionUtil.isV3(getSessionFactory(), pointRow);
            if (isV3) {
                return getSessionFactory().getDaoFactory().getFileDao().getFile(attachmentRow, pointRow, blobPrefix).length();
            } else {
                return getSessionFactory().getDaoFactory().getFileDao().getBlobSize(attachmentRow, pointRow, blobPrefix);
            }
        }
    }
    
    /**
     * Both the session upload and item attachments use this name, so an empty row name never
     * reaches Graph.
     */
    private String getItemAttachmentName() {
        if (StringUtils.isEmpty(attachmentRow.getName())) {
            if (Objects.equals(attachmentRow.getType(), "#microsoft.graph.itemAttachment")) {
                return DEFAULT_ITEM_ATTACHMENT_NAME;
            } else {
				return DEFAULT_FILE_ATTACHMENT_NAME;
            }
        } else {
            return attachmentRow.getName();
        }
    }
}
