/*
 * Builds detail views of backed-up Outlook mail, contacts and calendar events for the session's
 * export requests, and hands each one to the session status as an OLR result. For every export,
 * voidHandle picks a branch from the prefix of the first object id. Each branch loads the item's
 * row, finds its recovery point, and reads the stored item body for that point under the matching
 * blob prefix. It then converts the body through OutlookUtil to a protobuf builder and adds
 * related rows such as recipients, attendees, folder data and attachments. Mail and event
 * attachments both pass through the Att wrapper, so createExchangeAttachment treats them alike.
 */
package com.company.office365.outlook.handler;

import com.company.core.dao.model.PointRow;
import com.company.core.handler.VoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.AttendeeRow;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.FileUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.google.protobuf.ByteString;
import com.company.controller.remote.protocol.OlrProtocol;
import com.company.controller.remote.protocol.PrimaryProtocol;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.springframework.http.MediaType;

/**
 * Produces no return value. Each result reaches the caller through the session factory's status,
 * and each DAO comes from casting the session's DAO factory to OutlookDaoFactory.
 */
public class DetailInfoHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {
    @Override
    protected void voidHandle() {
        // Only the first object id of each export is read. Its prefix picks the item kind and the
        // rest is the row id. Any other prefix throws an unsupported exception, which stops the
        // loop, so later exports in the same list are not handled.
        List<OlrProtocol.ExchangeExport> exports = ProtobufUtil.getExports(getSessionFactory());
        for (var export : exports) {
            var objectId = export.getObjects(0);
            String prefix = RowUtils.getVidPrefix(objectId);
            String id = RowUtils.getVidId(objectId);
            if (Objects.equals("OutlookMessages", prefix)) {
                this.obtainMail(id);
            } else if (Objects.equals("OutlookContacts", prefix)) {
                this.obtainContact(id);
            } else if (Objects.equals("OutlookCalendars", prefix)) {
                this.obtainCalendar(id);
            } else {
                throw CommonException.unsupported(new Object[]{objectId});
            }
        }
    }

    /**
     * Resolves the message row, then its recovery point, then the serialized Message body, in that
     * order, because each step needs the previous one's result.
     */
    private void obtainMail(String id) {
        MessageRow messageRow = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getMessageDao().get(id);

        // The recovery point is looked up with a filter row that holds only its id. A missing
        // point stops the request before any blob is read.
        PointRow filter = new PointRow();
        filter.setId(messageRow.getPointId());

        PointRow pointRow = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getPointDao().get(filter);
        if (Objects.isNull(pointRow)) {
            throw CommonException.build("RecoveryPoint not received for details \"%s\".",
                    new Object[]{messageRow.getPointId()});
        }

        // The version flag from SessionUtil.isV3 and the mail blob prefix together tell the file
        // DAO how and where the serialized Message for this point is stored.
        Message message = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getFileDao().read(messageRow, pointRow,
                Message.class, SessionUtil.isV3(getSessionFactory(), pointRow), BlobPrefix.OFFICE365_MAIL);

        // Attachments are found with a filter row that holds only the message id.
        MailAttachmentRow filterAttachment = new MailAttachmentRow();
        filterAttachment.setMessageId(messageRow.getId());
        List<MailAttachmentRow> attachmentRows = ((OutlookDaoFactory) getSessionFactory().getDaoFactory())
                .getMailAttachmentDao().getRows(filterAttachment);

        var exchangeMessageBuilder = createExchangeMessage(messageRow, message, attachmentRows, pointRow);
        // Hands the status a fresh OlrResults holding this one message and a new random helper id.
        getSessionFactory().getStatus().setOlr(PrimaryProtocol.Status.OlrResults.newBuilder()
                .addExchangeMessages(exchangeMessageBuilder).setHelper(StringUtils.uuid()));
    }

    private OlrProtocol.ExchangeMessage.Builder createExchangeMessage(MessageRow messageRow,
                                                                      Message message, List<MailAttachmentRow> attachmentRows,
                                                                      PointRow pointRow) {
        // Recipients are requested with a one-element list holding this message's id.
        List<RecipientRow> recipientRows = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getRecipientDao()
                .getRows(Collections.singletonList(messageRow.getId()));
        // prepare all blobs for attachments
        RepositoryUtil.prepareBlobsForRows(getSessionFactory(), attachmentRows, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
        // The attachment stream runs only after the blobs are prepared, because inline attachments
        // read their files through getFile. An empty attachment list adds no entries.
        return OutlookUtil.messageToProtobuf(messageRow, message, recipientRows)
                .addAllAttachments(attachmentRows.stream()
                        .map(n -> createExchangeAttachment(pointRow, new Att(n)))
                        .collect(Collectors.toList()));
    }

    /**
     * Follows the same row, point and body steps as obtainMail, then adds folder text and an
     * optional photo.
     */
    private void obtainContact(String id) {
        ContactRow contactRow = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getContactDao().get(id);

        PointRow filter = new PointRow();
        filter.setId(contactRow.getPointId());

        PointRow pointRow = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getPointDao().get(filter);
        if (Objects.isNull(pointRow)) {
            throw CommonException.build("RecoveryPoint not received for details \"%s\".",
                    new Object[]{contactRow.getPointId()});
        }

        // Performs the same point-scoped read as for mail, but under the contact blob prefix.
        Contact contact = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getFileDao()
                .read(contactRow, pointRow, Contact.class, SessionUtil.isV3(getSessionFactory(), pointRow), BlobPrefix.OFFICE365_CONTACT);
        // When the contact's folder has a description, that text replaces the contact's
        // description after every angle-bracket tag is removed and the result is trimmed. For
        // example, "<b>Sales</b> team " becomes "Sales team".
        FolderRow folderRow = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getFolderDao().get(contactRow.getFolderId());
        if(Objects.nonNull(folderRow)){
            String desc = folderRow.getDescription();
            if(Objects.nonNull(desc)){
                contact.setDescription(desc.replaceAll("<[^>]+>","" ).trim());
            }
        }

        var builder = OutlookUtil.contactToProtobuf(contactRow, contact);
        try {
            // The photo is a separate blob of the same contact row, stored under the photo prefix.
            // Its bytes are always labelled JPEG in the data URI; for example, bytes FF D8 FF
            // become "data:image/jpeg;base64,/9j/".
            byte[] bytes = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getFileDao()
                    .readFull(contactRow, pointRow, SessionUtil.isV3(getSessionFactory(), pointRow), BlobPrefix.OFFICE365_CONTACT_PHOTO);
            builder.setPhoto(String.format("data:image/jpeg;base64,%s", Base64.encodeBase64String(bytes)));
        } catch (Throwable ignored) {
            // the contact is returned without a photo
        }

        // Sent only after the photo attempt, so the contact goes out whether or not a photo was
        // added.
        getSessionFactory().getStatus().setOlr(PrimaryProtocol.Status.OlrResults.newBuilder()
                .addExchangeContacts(builder).setHelper(StringUtils.uuid()));
    }

    /**
     * Follows the same row, point and body steps as obtainMail, but prepares the attachment blobs
     * here rather than in the builder method.
     */
    private void obtainCalendar(String id) {
        CalendarRow calendarRow = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getCalendarDao().get(id);

        PointRow filter = new PointRow();
        filter.setId(calendarRow.getPointId());

        PointRow pointRow = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getPointDao().get(filter);
        if (Objects.isNull(pointRow)) {
            throw CommonException.build("RecoveryPoint not received for details \"%s\".",
                    new Object[]{calendarRow.getPointId()});
        }

        // The event body is read under the event blob prefix; its attachment blobs are prepared
        // below before createExchangeCalendar builds the attachment entries.
        Calendar calendar = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getFileDao().read(calendarRow,
                pointRow, Calendar.class, SessionUtil.isV3(getSessionFactory(), pointRow), BlobPrefix.OFFICE365_EVENT);

        CalendarAttachmentRow filterAttachment = new CalendarAttachmentRow();
        filterAttachment.setCalendarId(calendarRow.getId());
        List<CalendarAttachmentRow> attachmentRows = ((OutlookDaoFactory) getSessionFactory()
                .getDaoFactory()).getCalendarAttachmentDao().getRows(filterAttachment);

        // prepare all blobs for attachments
        RepositoryUtil.prepareBlobsForRows(getSessionFactory(),
                attachmentRows, pointRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
        var exchangeCalendarBuilder = createExchangeCalendar(calendarRow, calendar, attachmentRows, pointRow);
        getSessionFactory().getStatus().setOlr(PrimaryProtocol.Status.OlrResults.newBuilder()
                .addExchangeEvents(exchangeCalendarBuilder).setHelper(StringUtils.uuid()));
    }

    private OlrProtocol.ExchangeScheduleItem.Builder createExchangeCalendar(CalendarRow calendarRow,
                                                                            Calendar calendar,
                                                                            List<CalendarAttachmentRow> attachmentRows,
                                                                            PointRow pointRow) {
        List<AttendeeRow> attendeeRows = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getAttendeeDao()
                .getRows(Collections.singletonList(calendarRow.getId()));
        // The folder row is passed to calendarToProtobuf without the null check that the contact
        // path applies.
        FolderRow folderRow = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getFolderDao().get(calendarRow.getFolderId());

        return OutlookUtil.calendarToProtobuf(calendarRow, calendar, attendeeRows, folderRow)
                .addAllAttachments(attachmentRows.stream().map(n -> createExchangeAttachment(pointRow, new Att(n)))
                        .collect(Collectors.toList()));
    }

    /**
     * Every attachment entry gets its metadata, but content is added only for inline attachments.
     * The content type is the MediaType text, such as "image/png", and the id is the row's vid.
     */
    private OlrProtocol.ExchangeAttachment createExchangeAttachment(PointRow pointRow,
                                                                    Att att) {
        var builder = OlrProtocol.ExchangeAttachment.newBuilder()
                .setContentType(att.getContentType().toString())
                .setName(att.getName()).setSize(att.getSize()).setId(att.toVid());
        // The row's content id is copied only when StringUtils.notEmpty accepts it.
        if (StringUtils.notEmpty(att.getContentId())) {
            builder.setContentId(att.getContentId());
        }
        if (att.isInline()) {
            // Reads the blob file for the wrapped row under the prefix fixed by the Att
            // constructor, which is either the mail or the event attachment prefix.
            File file = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getFileDao()
                    .getFile(att.getRow(), pointRow, att.prefix);
            try {
                // The file normally holds a serialized attachment whose content is Base64 text;
                // its content id, when present, then overrides the one taken from the row.
                Attachment<?> attachment = (Attachment<?>) FileUtils.read(file);
                builder.setContent(ByteString.copyFrom(Base64.decodeBase64(
                        attachment.getContentBytes())));
                // A null content id in the file keeps the row's value; any non-null one, even an
                // empty string, replaces it.
                if (Objects.nonNull(attachment.getContentId())) {
                    builder.setContentId(attachment.getContentId());
                }
            } catch (Throwable th) {
                // not a serialized attachment, send the raw file content
                builder.setContent(ByteString.copyFrom(FileUtils.readAll(file)));
            }
        }
        return builder.build();
    }

    /**
     * Wraps a mail or a calendar attachment row so that both kinds share one code path. Each
     * public constructor sets the matching blob prefix and leaves the other row null.
     */
    class Att {
        private BlobPrefix prefix;
        private MailAttachmentRow mailAttachmentRow;
        private CalendarAttachmentRow calendarAttachmentRow;

        public Att(CalendarAttachmentRow calendarAttachmentRow) {
            this(BlobPrefix.OFFICE365_EVENT_ATTACHMENT, null, calendarAttachmentRow);
        }

        public Att(MailAttachmentRow mailAttachmentRow) {
            this(BlobPrefix.OFFICE365_MAIL_ATTACHMENT, mailAttachmentRow, null);
        }

        Att(BlobPrefix prefix, MailAttachmentRow mailAttachmentRow, CalendarAttachmentRow calendarAttachmentRow) {
            this.prefix = prefix;
            this.mailAttachmentRow = mailAttachmentRow;
            this.calendarAttachmentRow = calendarAttachmentRow;
        }

        public BlobPrefix getPrefix() {
            return prefix;
        }

        /**
         * Every getter below checks the calendar row first and falls back to the mail row. If both
         * were set, the calendar row would win; if neither is set, the mail branch throws a
         * NullPointerException.
         */
        public Row getRow() {
            if (Objects.nonNull(calendarAttachmentRow)) {
                return calendarAttachmentRow;
            }
            return mailAttachmentRow;
        }

        public String getId() {
            if (Objects.nonNull(calendarAttachmentRow)) {
                return calendarAttachmentRow.getId();
            }
            return mailAttachmentRow.getId();
        }

        public String getFileId() {
            if (Objects.nonNull(calendarAttachmentRow)) {
                return calendarAttachmentRow.getFileId();
            }
            return mailAttachmentRow.getFileId();
        }

        public Long getSize() {
            if (Objects.nonNull(calendarAttachmentRow)) {
                return calendarAttachmentRow.getSize();
            }
            return mailAttachmentRow.getSize();
        }

        public String getName() {
            if (Objects.nonNull(calendarAttachmentRow)) {
                return calendarAttachmentRow.getName();
            }
            return mailAttachmentRow.getName();
        }

        public boolean isInline() {
            if (Objects.nonNull(calendarAttachmentRow)) {
                return calendarAttachmentRow.isInline();
            }
            return mailAttachmentRow.isInline();
        }

        public String toVid() {
            if (Objects.nonNull(calendarAttachmentRow)) {
                return calendarAttachmentRow.toVid();
            }
            return mailAttachmentRow.toVid();
        }

        public String getContentId() {
            if (Objects.nonNull(calendarAttachmentRow)) {
                return calendarAttachmentRow.getContentId();
            }
            return mailAttachmentRow.getContentId();
        }

        public MediaType getContentType() {
            if (Objects.nonNull(calendarAttachmentRow)) {
                return calendarAttachmentRow.getContentType();
            }
            return mailAttachmentRow.getContentType();
        }
    }
}
