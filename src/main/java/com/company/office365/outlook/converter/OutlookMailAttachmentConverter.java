/*
 * Converts mail attachments between the Outlook API model and database rows. Reading copies every
 * stored column back one to one. Writing fills defaults for a missing media type and type, caps
 * the name and content id lengths, and passes the modification time through DatetimeUtils.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

@Component
public class OutlookMailAttachmentConverter extends AbstractConverter<Attachment, MailAttachmentRow> {

    @Override
    protected Converter<MailAttachmentRow, Attachment> row2dto() {
        return new Converter<MailAttachmentRow, Attachment>() {
            @Override
            public Attachment convert(MailAttachmentRow row) {
                final Attachment dto = new Attachment();
                dto.setLastModifiedDateTime(row.getModified());
                dto.setMediaType(row.getContentType());
                dto.setContentId(row.getContentId());
                dto.setId(row.getExternalId());
                dto.setInline(row.isInline());
                dto.setType(row.getType());
                dto.setName(row.getName());
                dto.setSize(row.getSize());
                return dto;
            }
        };
    }

    @Override
    protected Converter<Attachment, MailAttachmentRow> dto2row() {
        return new Converter<Attachment, MailAttachmentRow>() {
            @Override
            public MailAttachmentRow convert(Attachment dto) {
                final MailAttachmentRow row = new MailAttachmentRow();
                row.setContentType(CommonUtils.valueOrDefault(dto.getMediaType(), MediaType.ALL));
                row.setModified(DatetimeUtils.getDateTimeZone(dto.getLastModifiedDateTime()));
                // Name and content id are each capped at their own limit from OutlookUtil, with an
                // empty string as the second argument.
                row.setName(StringUtils.correctValue(dto.getName(), "", OutlookUtil.MAX_ATTACHMENT_NAME_LENGTH));
                // A missing type is stored as an empty string.
                row.setType(CommonUtils.valueOrEmpty(dto.getType()));
                row.setContentId(StringUtils.correctValue(dto.getContentId(), "", OutlookUtil.MAX_CONTENT_ID_LENGTH));
                row.setExternalId(dto.getId());
                // Inline and size are copied as they are. Here the size comes from the attachment
                // itself, not from an extended property as in the message and calendar converters.
                row.setInline(dto.isInline());
                row.setSize(dto.getSize());
                return row;
            }
        };
    }

}
