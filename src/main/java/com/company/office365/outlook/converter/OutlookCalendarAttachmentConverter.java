/*
 * Converts calendar attachments in both directions between the gate Attachment and
 * CalendarAttachmentRow. Reading a row copies each stored field into a new Attachment as it is.
 * Writing a row applies defaults and normalisation: a media type fallback, a modified time passed
 * through DatetimeUtils.getDateTimeZone, and name and content id run through
 * StringUtils.correctValue.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

@Component
public class OutlookCalendarAttachmentConverter extends AbstractConverter<Attachment, CalendarAttachmentRow> {
    @Override
    protected Converter<CalendarAttachmentRow, Attachment> row2dto() {
        return new Converter<CalendarAttachmentRow, Attachment>() {
            @Override
            public Attachment convert(CalendarAttachmentRow row) {
                // Fields are copied without defaults, so a null in the row stays null in the
                // Attachment.
                Attachment dto = new Attachment();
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
    protected Converter<Attachment, CalendarAttachmentRow> dto2row() {
        return new Converter<Attachment, CalendarAttachmentRow>() {
            @Override
            public CalendarAttachmentRow convert(Attachment dto) {
                CalendarAttachmentRow row = new CalendarAttachmentRow();
                row.setContentType(CommonUtils.valueOrDefault(dto.getMediaType(), MediaType.ALL));
                // The modified time goes through DatetimeUtils.getDateTimeZone before storage,
                // while the row-to-attachment direction copies getModified() unchanged.
                row.setModified(DatetimeUtils.getDateTimeZone(dto.getLastModifiedDateTime()));
                // Name and content id each go through StringUtils.correctValue with "" and their
                // OutlookUtil MAX_ constant. A null type is turned into a value through
                // valueOrEmpty.
                row.setName(StringUtils.correctValue(dto.getName(), "", OutlookUtil.MAX_ATTACHMENT_NAME_LENGTH));
                row.setType(CommonUtils.valueOrEmpty(dto.getType()));
                row.setContentId(StringUtils.correctValue(dto.getContentId(), "", OutlookUtil.MAX_CONTENT_ID_LENGTH));
                row.setExternalId(dto.getId());
                row.setInline(dto.isInline());
                row.setSize(dto.getSize());

                return row;
            }
        };
    }


}
