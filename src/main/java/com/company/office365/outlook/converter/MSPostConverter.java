/*
 * Turns an EWS PostItem into the same gate Message model used for email, and the reverse direction
 * throws. The dto2row converter builds a fresh Message on each call and reads each field through
 * CommonUtils.readValue with a supplier and a fallback. From and sender go through the converter's
 * own convertEmailAddress helper. Receipt flags and the to, cc and bcc lists are never set here.
 * The flag is fixed, not read from the item.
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
import microsoft.exchange.webservices.data.core.service.item.PostItem;
import microsoft.exchange.webservices.data.misc.MapiTypeConverter;
import microsoft.exchange.webservices.data.misc.OutParam;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class MSPostConverter extends AbstractConverter<PostItem, Message> {

    /**
     * The Message-to-PostItem direction is unavailable: the returned converter throws
     * CommonException.unsupported() on every call.
     */
    @Override
    protected Converter<Message, PostItem> row2dto() {
        return new Converter<Message, PostItem>() {
            @Override
            public PostItem convert(Message d) {
                throw CommonException.unsupported();
            }
        };
    }

    @Override
    protected Converter<PostItem, Message> dto2row() {
        return new Converter<PostItem, Message>() {
            @Override
            public Message convert(PostItem d) {
                Message m = new Message();
                // Type comes from the item class. Id comes from the unique id of the item's
                // ItemId, whose change key is read further down.
                m.setType(CommonUtils.readValue(d::getItemClass, null));
                m.setId(CommonUtils.readValue(() -> d.getId().getUniqueId(), null));
                // The subject is passed through StringUtils.correctValue with "" and
                // OutlookUtil.MAX_MESSAGE_SUBJECT_LENGTH.
                m.setSubject(StringUtils.correctValue(CommonUtils.readValue(d::getSubject, null), "", OutlookUtil.MAX_MESSAGE_SUBJECT_LENGTH));
                m.setImmutableId(StringUtils.correctValue(CommonUtils.readValue(() -> {
                    // The binary search-key property is read into an OutParam, rendered as a
                    // string by MapiTypeConverter, then passed to correctValue with "" and 255.
                    OutParam<Object> immutable = new OutParam<>();
                    // binary MAPI property 0x300B
                    d.getExtendedProperties().tryGetValue(Object.class, new ExtendedPropertyDefinition(OutlookUtil.PID_TAG_SEARCH_KEY, MapiPropertyType.Binary), immutable);
                    return MapiTypeConverter.convertToString(MapiPropertyType.Binary, immutable.getParam());
                }, null), "", 255));
                m.setImportance(CommonUtils.readValue(() -> {
                    // Low and High map to LOW and HIGH. Every other importance, and the fallback,
                    // give NORMAL.
                    switch (d.getImportance()) {
                        case Low:
                            return Importance.LOW;
                        case High:
                            return Importance.HIGH;
                        default:
                            return Importance.NORMAL;
                    }
                }, Importance.NORMAL));
                // Each date becomes epoch milliseconds in a Timestamp before
                // DatetimeUtils.getUtcDateTime converts it. DatetimeUtils.def() is the fallback
                // for each of the four.
                m.setLastModifiedDateTime(CommonUtils.readValue(() -> DatetimeUtils.getUtcDateTime(new Timestamp(d.getLastModifiedTime().getTime())), DatetimeUtils.def()));
                m.setReceivedDateTime(CommonUtils.readValue(() -> DatetimeUtils.getUtcDateTime(new Timestamp(d.getDateTimeReceived().getTime())), DatetimeUtils.def()));
                m.setCreatedDateTime(CommonUtils.readValue(() -> DatetimeUtils.getUtcDateTime(new Timestamp(d.getDateTimeCreated().getTime())), DatetimeUtils.def()));
                m.setSentDateTime(CommonUtils.readValue(() -> DatetimeUtils.getUtcDateTime(new Timestamp(d.getDateTimeSent().getTime())), DatetimeUtils.def()));
                m.setChangeKey(CommonUtils.readValue(() -> d.getId().getChangeKey(), ""));
                m.setHasAttachments(CommonUtils.readValue(d::getHasAttachments,false));
                m.setInternetMessageId(CommonUtils.readValue(d::getInternetMessageId,null));
                m.setInReplyTo(CommonUtils.readValue(d::getInReplyTo,null));
                m.setDraft(CommonUtils.readValue(d::getIsDraft,false));
                m.setRead(CommonUtils.readValue(d::getIsRead,false));
                // No extended property is consulted. The Flag is built with NOT_FLAGGED every
                // time, so a post flagged in the mailbox still comes out as not flagged.
                m.setFlag(CommonUtils.readValue(()->{
                    Flag flag = new Flag();
                    flag.setFlagStatus(FlagStatus.NOT_FLAGGED);
                    return flag;
                },null));
                Body body = new Body();
                body.setContent(CommonUtils.readValue(() -> d.getBody().toString(), ""));
                // HTML bodies map to HTML and all other body types to TEXT, while the readValue
                // fallback is HTML.
                body.setContentType(CommonUtils.readValue(() -> {
                    switch (d.getBody().getBodyType()) {
                        case HTML:
                            return BodyType.HTML;
                        default:
                            return BodyType.TEXT;
                    }
                }, BodyType.HTML));
                m.setBody(body);
                // The categories are copied into a new mutable list. The fallback is the immutable
                // Collections.emptyList().
                m.setCategories(CommonUtils.readValue(() -> {
                    List<String> categories = new ArrayList<>();
                    for (String c : d.getCategories()) {
                        categories.add(c);
                    }
                    return categories;
                }, Collections.emptyList()));
                // Only the item size is exported, keyed by
                // OutlookUtil.pidTagHex(PID_TAG_ITEM_SIZE).
                m.setSingleValueExtendedProperties(CommonUtils.readValue(() -> {
                    List<ExtendedProperty> singleValueExtendedProperties = new ArrayList<>();
                    // PR_MESSAGE_SIZE (0x0E08)
                    singleValueExtendedProperties.add(new ExtendedProperty(OutlookUtil.pidTagHex(OutlookUtil.PID_TAG_ITEM_SIZE), d.getSize()));
                    return singleValueExtendedProperties;
                }, Collections.emptyList()));
                // Only from and sender are mapped for a post. Either becomes null when the item
                // has no such address.
                m.setFrom(CommonUtils.readValue(()->convertEmailAddress(d.getFrom()),null));
                m.setSender(CommonUtils.readValue(()->convertEmailAddress(d.getSender()),null));
                return m;
            }

            // Returns null for a null address. Otherwise it builds one gate EmailAddress and sets
            // it as both the contact's single emailAddress and the sole element of its immutable
            // emailAddresses list.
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
