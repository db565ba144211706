/*
 * Streams the stored bytes of one Outlook mail or event attachment per export back through the
 * session's response listener. voidHandle resolves the attachment row and its parent message or
 * event to find the recovery point, wraps the row in an Att, and obtainAttachment reads it for
 * that point. Small attachments are first read as a serialized Attachment whose Base64 content is
 * decoded and streamed. Larger ones, and small ones whose read fails with a conversion error,
 * stream the raw blob instead.
 */
package com.company.office365.outlook.handler;

import com.company.core.dao.model.PointRow;
import com.company.core.handler.VoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;
import com.google.protobuf.ByteString;
import com.company.controller.remote.protocol.OlrProtocol;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.codec.binary.Base64;

/**
 * Sends results as progress messages through the response listener rather than as a status result.
 */
public class ExportObjectHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {
    @Override
    protected void voidHandle() {
        List<OlrProtocol.ExchangeExport> exports = ProtobufUtil.getExports(getSessionFactory());
        for (var export : exports) {
            var objectId = export.getObjects(0);
            String prefix = RowUtils.getVidPrefix(objectId);
            String id = RowUtils.getVidId(objectId);
            // The point id comes from the parent message, so that row is loaded before the
            // attachment can be read.
            if (Objects.equals("OutlookAttachments", prefix)) {
                MailAttachmentRow rowAtt = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getMailAttachmentDao().get(id);
                MessageRow messageRow = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getMessageDao().get(rowAtt.getMessageId());
                this.obtainAttachment(createAtt(rowAtt), messageRow.getPointId(), BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
            } else if (Objects.equals("OutlookCalendarAttachments", prefix)) {
                CalendarAttachmentRow rowAtt = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getCalendarAttachmentDao().get(id);
                CalendarRow calendarRow = ((OutlookDaoFactory) getSessionFactory().getDaoFactory())
                        .getCalendarDao().get(rowAtt.getCalendarId());
                this.obtainAttachment(createAtt(rowAtt), calendarRow.getPointId(), BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
            } else {
                throw CommonException.unsupported(new Object[]{objectId});
            }
        }
    }

    private Att createAtt(MailAttachmentRow attachmentRow) {
        return createAtt(attachmentRow, attachmentRow.getId(), attachmentRow.getFileId(), attachmentRow.getSize());
    }

    private Att createAtt(CalendarAttachmentRow attachmentRow) {
        return createAtt(attachmentRow, attachmentRow.getId(), attachmentRow.getFileId(), attachmentRow.getSize());
    }

    /**
     * The anonymous Att captures the id, file id and size when it is created. Later changes to the
     * row's fields are not seen by those getters, though getRow still returns the same row object.
     */
    private Att createAtt(Row row, String id, String fid, Long size) {
        return new Att() {
            @Override
            public Row getRow() {
                return row;
            }

            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getFileId() {
                return fid;
            }

            @Override
            public Long getSize() {
                return size;
            }
        };
    }

    private void obtainAttachment(Att att, String pointId, BlobPrefix prefix) {
        PointRow pointFilter = new PointRow();
        pointFilter.setId(pointId);
        PointRow pointRow = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getPointDao().get(pointFilter);
        if (Objects.isNull(pointRow)) {
            throw CommonException.build("RecoveryPoint not received for download process \"%s\".", new Object[]{pointId});
        }
        // Each chunk passed to the callback becomes one response: a copy of the current progress
        // message with those bytes as its block.
        Consumer<byte[]> callback = bytes -> {
            getSessionFactory().getResponseListener()
                    .accept(getSessionFactory().progress().toBuilder()
                            .setBlock(ByteString.copyFrom(bytes))
                            .build());
        };

        // attachments under 4 MiB are stored inside the serialized item
        if(att.getSize()< OutlookUtil.MAX_SIZE_SMALL_ATTACHMENT) {
            // The comparison is strict, so an attachment whose size equals
            // MAX_SIZE_SMALL_ATTACHMENT skips this block and goes straight to the raw blob read.
            try {
                Attachment<?> attachment = (Attachment<?>) ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getFileDao().read(
                        att.getRow(), pointRow, Attachment.class, SessionUtil.isV3(getSessionFactory(), pointRow), prefix);
                // The NOT_SUPPORTED error thrown here is caught below like any other
                // CommonException, so it escapes only if its code is not CONVERT.
                if (Objects.equals(attachment.getType(), "#microsoft.graph.referenceAttachment")
                        || Objects.equals(attachment.getType(), "#microsoft.graph.itemAttachment")) {
                    throw CommonException.newBuilder()
                            .setMessage("Can't download reference attachment \"%s|%s\"",
                                    new Object[]{att.getId(), att.getFileId()})
                            .setId(PrimaryProtocolExtender.ErrorCode.NOT_SUPPORTED.getCode())
                            .build();
                }
                ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getFileDao().readTo(new ByteArrayInputStream(
                        Base64.decodeBase64(attachment.getContentBytes())), callback);
                // Returning here skips the raw blob read below, so the bytes are streamed only
                // once.
                return;
            } catch (CommonException ex) {
                // a conversion failure falls back to reading the raw blob
                if (!Objects.equals(ExceptionCode.CONVERT, ex.getCode())) {
                    throw ex;
                }
            }
        }
        ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getFileDao().readTo(att.getRow(), pointRow,
                callback, SessionUtil.isV3(getSessionFactory(), pointRow), prefix);
    }

    /**
     * Exposes only what obtainAttachment needs: the row to read and the id, file id and size used
     * in its size check and error message.
     */
    interface Att {
        Row getRow();

        String getId();

        String getFileId();

        Long getSize();
    }
}
