/*
 * Converts an attachment from the Exchange web services client into the gateway Attachment model,
 * which is shaped like a Microsoft Graph attachment. Only that direction is supported, and the
 * reverse converter throws. Each field read is wrapped in readValue with its own fallback.
 */
package com.company.office365.outlook.converter;

import static com.company.product.util.CommonUtils.readValue;
import static com.company.product.util.DatetimeUtils.getUtcDateTime;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;

import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;

import org.springframework.core.convert.converter.Converter;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

@Component
public class MSAttachmentConverter extends AbstractConverter<Attachment, com.company.office365.outlook.gate.model.item.Attachment<?>> {

    @Override
    protected Converter<com.company.office365.outlook.gate.model.item.Attachment<?>, Attachment> row2dto() {
        return new Converter<>() {
            @Override
            public Attachment convert(final com.company.office365.outlook.gate.model.item.Attachment<?> attachment) {
                // Turning a gateway attachment back into an EWS attachment always fails with
                // CommonException.unsupported.
                throw CommonException.unsupported();
            }
        };
    }

    @Override
    protected Converter<Attachment, com.company.office365.outlook.gate.model.item.Attachment<?>> dto2row() {
        return new Converter<>() {
            @Override
            public com.company.office365.outlook.gate.model.item.Attachment<?> convert(final Attachment msAttachment) {
                final com.company.office365.outlook.gate.model.item.Attachment<?> attachment = new com.company.office365.outlook.gate.model.item.Attachment<>();

                attachment.setId(readValue(msAttachment::getId, null));
                // MediaType.valueOf parses the EWS content type string, and MediaType.ALL is the
                // fallback handed to readValue for this read.
                attachment.setMediaType(readValue(() -> MediaType.valueOf(msAttachment.getContentType()), MediaType.ALL));
                // The EWS time is a java.util.Date; its milliseconds are wrapped in a
                // java.sql.Timestamp for getUtcDateTime.
                attachment.setLastModifiedDateTime(readValue(() -> getUtcDateTime(new java.sql.Timestamp(msAttachment.getLastModifiedTime().getTime())), null));

                attachment.setName(readValue(msAttachment::getName, null));

                // The Graph type string is chosen by runtime class: FileAttachment maps to
                // fileAttachment, ItemAttachment to itemAttachment, and any other subclass to
                // referenceAttachment.
                attachment.setType(readValue(() -> {
                    if (msAttachment instanceof FileAttachment) {
                        return "#microsoft.graph.fileAttachment";
                    } else if (msAttachment instanceof ItemAttachment) {
                        return "#microsoft.graph.itemAttachment";
                    } else {
                        return "#microsoft.graph.referenceAttachment";
                    }
                }, null));

                attachment.setContentId(StringUtils.correctValue(readValue(msAttachment::getContentId, null), "", OutlookUtil.MAX_CONTENT_ID_LENGTH));

                attachment.setInline(readValue(msAttachment::getIsInline, false));

                // EWS reports size as an int; it is widened to long, with 0 as the fallback.
                attachment.setSize(readValue(() -> (long) msAttachment.getSize(), 0L));

                return attachment;
            }
        };
    }

}
