/*
 * Turns an EWS EmailMessage into the gate Message model, and the reverse direction throws. The
 * dto2row converter builds a fresh Message on each call. It reads each field through
 * CommonUtils.readValue, passing a supplier and a fallback chosen for that field. Extended MAPI
 * properties are fetched into OutParam holders from the item's extended property collection. From,
 * sender and all three recipient lists go through the convertEmailAddress helper that sits inside
 * the same anonymous converter.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.gate.model.item.Body;
import com.company.office365.outlook.gate.model.item.BodyType;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.Flag;
import com.company.office365.outlook.gate.model.item.FlagStatus;
import com.company.office365.outlook.gate.model.item.Importance;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.misc.MapiTypeConverter;
import microsoft.exchange.webservices.data.misc.OutParam;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class MSMessageConverter extends AbstractConverter<EmailMessage, Message> {

    /**
     * Message-to-EmailMessage conversion is not offered: every call to the returned converter
     * throws CommonException.unsupported(), so callers may only use the EmailMessage-to-Message
     * direction.
     */
    @Override
    protected Converter<Message, EmailMessage> row2dto() {
        return new Converter<Message, EmailMessage>() {
            @Override
            public EmailMessage convert(Message d) {
                throw CommonException.unsupported();
            }
        };
    }

    @Override
    protected Converter<EmailMessage, Message> dto2row() {
        return new Converter<EmailMessage, Message>() {
            @Override
            public Message convert(EmailMessage d) {
                Message m = new Message();
                // The item class string becomes the Message type. Id and change key both come from
                // the same ItemId, with null and "" as their fallbacks.
                m.setType(CommonUtils.readValue(d::getItemClass, null));
                m.setId(CommonUtils.readValue(() -> d.getId().getUniqueId(), null));
                // The subject read, with null as fallback, is handed to StringUtils.correctValue
                // along with "" and OutlookUtil.MAX_MESSAGE_SUBJECT_LENGTH before it is stored.
                m.setSubject(StringUtils.correctValue(CommonUtils.readValue(d::getSubject, null), "", OutlookUtil.MAX_MESSAGE_SUBJECT_LENGTH));
                m.setImmutableId(StringUtils.correctValue(CommonUtils.readValue(() -> {
                    // The property is looked up with tryGetValue into an OutParam.
                    // MapiTypeConverter then turns whatever the OutParam holds, read as Binary,
                    // into a string, which goes through StringUtils.correctValue with "" and 255.
                    OutParam<Object> immutable = new OutParam<>();
                    // binary MAPI property 0x300B
                    d.getExtendedProperties().tryGetValue(Object.class, new ExtendedPropertyDefinition(OutlookUtil.PID_TAG_SEARCH_KEY, MapiPropertyType.Binary), immutable);
                    return MapiTypeConverter.convertToString(MapiPropertyType.Binary, immutable.getParam());
                }, null), "", 255));
                m.setImportance(CommonUtils.readValue(() -> {
                    // Only Low and High get their own level. Normal and any other value map to
                    // NORMAL, which is also the fallback.
                    switch (d.getImportance()) {
                        case Low:
                            return Importance.LOW;
                        case High:
                            return Importance.HIGH;
                        default:
                            return Importance.NORMAL;
                    }
                }, Importance.NORMAL));
                // Each EWS date is turned into epoch milliseconds, wrapped in a java.sql.Timestamp
                // and passed to DatetimeUtils.getUtcDateTime. A null date makes getTime() throw
                // inside the supplier. DatetimeUtils.def() is the fallback for all four
                // timestamps.
                m.setLastModifiedDateTime(CommonUtils.readValue(() -> DatetimeUtils.getUtcDateTime(new Timestamp(d.getLastModifiedTime().getTime())), DatetimeUtils.def()));
                m.setReceivedDateTime(CommonUtils.readValue(() -> DatetimeUtils.getUtcDateTime(new Timestamp(d.getDateTimeReceived().getTime())), DatetimeUtils.def()));
                m.setCreatedDateTime(CommonUtils.readValue(() -> DatetimeUtils.getUtcDateTime(new Timestamp(d.getDateTimeCreated().getTime())), DatetimeUtils.def()));
                m.setSentDateTime(CommonUtils.readValue(() -> DatetimeUtils.getUtcDateTime(new Timestamp(d.getDateTimeSent().getTime())), DatetimeUtils.def()));
                // The getter is only called when IsDeliveryReceiptRequested is present in the
                // property bag. An item fetched without that property is written as false without
                // touching the getter.
                if (d.getPropertyBag().contains(EmailMessageSchema.IsDeliveryReceiptRequested)) {
                    m.setDeliveryReceiptRequested(CommonUtils.readValue(d::getIsDeliveryReceiptRequested, false));
                } else {
                    m.setDeliveryReceiptRequested(false);
                }
                m.setReadReceiptRequested(CommonUtils.readValue(d::getIsReadReceiptRequested, false));
                m.setChangeKey(CommonUtils.readValue(() -> d.getId().getChangeKey(), ""));
                m.setHasAttachments(CommonUtils.readValue(d::getHasAttachments,false));
                m.setInternetMessageId(CommonUtils.readValue(d::getInternetMessageId,null));
                m.setInReplyTo(CommonUtils.readValue(d::getInReplyTo,null));
                m.setDraft(CommonUtils.readValue(d::getIsDraft,false));
                m.setRead(CommonUtils.readValue(d::getIsRead,false));
                // Flag status comes from the integer PR_FLAG_STATUS extended property. A null
                // parameter and any value other than 1 or 2, for example 0 or 3, both give
                // NOT_FLAGGED. A Flag is always built inside the supplier, so a null flag can only
                // come from the readValue fallback.
                m.setFlag(CommonUtils.readValue(()->{
                    OutParam<Object> flagStatus = new OutParam<>();
                    // PR_FLAG_STATUS (0x1090): 1 = complete, 2 = flagged
                    d.getExtendedProperties().tryGetValue(Object.class, new ExtendedPropertyDefinition(OutlookUtil.PR_FLAG_STATUS, MapiPropertyType.Integer), flagStatus);
                    Flag flag = new Flag();
                    if (Objects.isNull(flagStatus.getParam())){
                        flag.setFlagStatus(FlagStatus.NOT_FLAGGED);
                    }else if (Objects.equals(flagStatus.getParam(),Integer.valueOf(1))){
                        flag.setFlagStatus(FlagStatus.COMPLETE);
                    }else if (Objects.equals(flagStatus.getParam(),Integer.valueOf(2))){
                        flag.setFlagStatus(FlagStatus.FLAGGED);
                    }else {
                        flag.setFlagStatus(FlagStatus.NOT_FLAGGED);
                    }
                    return flag;
                },null));
                Body body = new Body();
                // The body content is the string form of the EWS body, with "" as fallback.
                body.setContent(CommonUtils.readValue(() -> d.getBody().toString(), ""));
                // Only HTML maps to HTML, and every other body type, such as Text, maps to TEXT.
                // The fallback passed to readValue here is HTML, not TEXT.
                body.setContentType(CommonUtils.readValue(() -> {
                    switch (d.getBody().getBodyType()) {
                        case HTML:
                            return BodyType.HTML;
                        default:
                            return BodyType.TEXT;
                    }
                }, BodyType.HTML));
                m.setBody(body);
                m.setCategories(CommonUtils.readValue(() -> {
                    // Categories are copied into a new ArrayList, so the Message holds its own
                    // mutable list. The fallback Collections.emptyList() is immutable: adding to
                    // it throws UnsupportedOperationException.
                    List<String> categories = new ArrayList<>();
                    for (String c : d.getCategories()) {
                        categories.add(c);
                    }
                    return categories;
                }, Collections.emptyList()));
                m.setSingleValueExtendedProperties(CommonUtils.readValue(() -> {
                    // The only single-value extended property produced is the item size. Its key
                    // is the hex tag string that OutlookUtil.pidTagHex builds from
                    // PID_TAG_ITEM_SIZE.
                    List<ExtendedProperty> singleValueExtendedProperties = new ArrayList<>();
                    // PR_MESSAGE_SIZE (0x0E08)
                    singleValueExtendedProperties.add(new ExtendedProperty(OutlookUtil.pidTagHex(OutlookUtil.PID_TAG_ITEM_SIZE), d.getSize()));
                    return singleValueExtendedProperties;
                }, Collections.emptyList()));
                // From and sender become null when EWS gives a null address, because
                // convertEmailAddress returns null for null input.
                m.setFrom(CommonUtils.readValue(()->convertEmailAddress(d.getFrom()),null));
                m.setSender(CommonUtils.readValue(()->convertEmailAddress(d.getSender()),null));
                m.setToRecipients(CommonUtils.readValue(()->{
                    // Recipients are converted in order into a new list, so a null entry in the
                    // EWS collection becomes a null Contact at the same position. The bcc and cc
                    // lists below repeat this pattern, each with an immutable empty list as
                    // fallback.
                    List<Contact> recipients = new ArrayList<>();
                    for (EmailAddress address : d.getToRecipients()) {
                        recipients.add(convertEmailAddress(address));
                    }
                    return recipients;
                },Collections.emptyList()));
                m.setBccRecipients(CommonUtils.readValue(()->{
                    List<Contact> recipients = new ArrayList<>();
                    for (EmailAddress address : d.getBccRecipients()) {
                        recipients.add(convertEmailAddress(address));
                    }
                    return recipients;
                },Collections.emptyList()));
                m.setCcRecipients(CommonUtils.readValue(()->{
                    List<Contact> recipients = new ArrayList<>();
                    for (EmailAddress address : d.getCcRecipients()) {
                        recipients.add(convertEmailAddress(address));
                    }
                    return recipients;
                },Collections.emptyList()));
                return m;
            }

            // Wraps one EWS address in a Contact. Its emailAddresses singleton list and its
            // emailAddress field share one gate EmailAddress instance, so a change to one shows
            // through the other. The singleton list cannot be resized.
            private Contact convertEmailAddress(EmailAddress address) {
                if (Objects.isNull(address)) return null;
                com.company.office365.outlook.gate.model.item.EmailAddress emailAddress = new com.company.office365.outlook.gate.model.item.EmailAddress();
                emailAddress.setAddress(address.getAddress());
                emailAddress.setName(address.getName());
                Contact c = new Contact();
                c.setEmailAddresses(Collections.singletonList(emailAddress));
                c.setEmailAddress(emailAddress);
                return c;
            }
        };
    }
}
