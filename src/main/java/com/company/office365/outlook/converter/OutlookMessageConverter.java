/*
 * Converts mail messages between the Outlook API model and database rows. Reading a row restores
 * ids, dates, subject, classification, importance and the receipt, draft and read flags. Writing
 * fills defaults for classification and importance, caps subject and immutable id, and reduces the
 * flag object to a boolean. It also looks up the item size among the extended properties. Flag,
 * immutable id and size are stored but not restored when a row is read.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.gate.model.item.Flag;
import com.company.office365.outlook.gate.model.item.FlagStatus;
import com.company.office365.outlook.gate.model.item.Importance;
import com.company.office365.outlook.gate.model.item.InferenceClassification;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import java.util.Objects;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class OutlookMessageConverter extends AbstractConverter<Message, MessageRow> {

    @Override
    protected Converter<MessageRow, Message> row2dto() {
        return new Converter<MessageRow, Message>() {
            @Override
            public Message convert(MessageRow row) {
                final Message dto = new Message();
                dto.setId(row.getExternalId());
                dto.setLastModifiedDateTime(row.getModified());
                dto.setCreatedDateTime(row.getCreated());
                dto.setChangeKey(row.getChangeKey());
                dto.setReceivedDateTime(row.getReceived());
                dto.setSentDateTime(row.getSent());
                dto.setHasAttachments(row.hasAttachment());
                dto.setSubject(row.getSubject());
                dto.setInferenceClassification(row.getInferenceClassification());
                dto.setImportance(row.getImportance());
                dto.setDeliveryReceiptRequested(row.isDeliveryReceiptRequested());
                dto.setReadReceiptRequested(row.isReadReceiptRequested());
                dto.setDraft(row.isDraft());
                dto.setRead(row.isRead());
                return dto;
            }
        };
    }

    @Override
    protected Converter<Message, MessageRow> dto2row() {
        return new Converter<Message, MessageRow>() {
            @Override
            public MessageRow convert(Message dto) {
                final MessageRow row = new MessageRow();
                row.setExternalId(dto.getId());
                // A missing inference classification is stored as FOCUSED, and a missing
                // importance as NORMAL.
                row.setInferenceClassification(CommonUtils.valueOrDefault(dto.getInferenceClassification(), InferenceClassification.FOCUSED));
                row.setSubject(StringUtils.correctValue(dto.getSubject(), "", OutlookUtil.MAX_MESSAGE_SUBJECT_LENGTH));
                row.setImportance(CommonUtils.valueOrDefault(dto.getImportance(), Importance.NORMAL));
                // Every timestamp goes through DatetimeUtils.getDateTimeZone before storage, while
                // reading passes the row values straight back.
                row.setModified(DatetimeUtils.getDateTimeZone(dto.getLastModifiedDateTime()));
                row.setReceived(DatetimeUtils.getDateTimeZone(dto.getReceivedDateTime()));
                row.setCreated(DatetimeUtils.getDateTimeZone(dto.getCreatedDateTime()));
                row.setDeliveryReceiptRequested(dto.getDeliveryReceiptRequested());
                row.setSent(DatetimeUtils.getDateTimeZone(dto.getSentDateTime()));
                row.setChangeKey(CommonUtils.valueOrEmpty(dto.getChangeKey()));
                row.setReadReceiptRequested(dto.getReadReceiptRequested());
                row.setHasAttachment(dto.getHasAttachments());
                row.setImmutableId(StringUtils.correctValue(dto.getImmutableId(), "", OutlookUtil.MAX_IMMUTABLE_ID_LENGTH));
                row.setDraft(dto.getDraft());
                row.setRead(dto.getRead());
                // A missing flag is treated as NOT_FLAGGED, so the comparison below yields false.
                // Any other status counts as flagged.
                Flag flag = dto.getFlag();
                if (Objects.isNull(flag)) {
                    flag = new Flag();
                    flag.setFlagStatus(FlagStatus.NOT_FLAGGED);
                }
                row.setFlagged(!Objects.equals(flag.getFlagStatus(), FlagStatus.NOT_FLAGGED));
                // Size defaults to 0 and is overwritten by the first extended property whose id
                // equals the item-size tag. The break stops at that match. A non-numeric value
                // makes Long.valueOf throw NumberFormatException.
                row.setSize(0L);
                if (Objects.nonNull(dto.getSingleValueExtendedProperties()))
                    for (ExtendedProperty property : dto.getSingleValueExtendedProperties())
                        if (Objects.equals(OutlookUtil.pidTagHex(OutlookUtil.PID_TAG_ITEM_SIZE), property.getId())) {
                            row.setSize(Long.valueOf(property.getValue()));
                            break;
                        }
                return row;
            }
        };
    }

}
