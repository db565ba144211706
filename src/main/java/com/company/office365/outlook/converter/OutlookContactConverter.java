/*
 * Maps Outlook contacts to and from their database rows. Reading a row restores only the id,
 * dates, display name, change key and a single email address. Writing also collapses the contact's
 * phone list into business and mobile columns and merges its email addresses into one capped
 * string. It also picks the item size and a car phone value out of the extended properties.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class OutlookContactConverter extends AbstractConverter<Contact, ContactRow> {

    @Override
    protected Converter<ContactRow, Contact> row2dto() {
        return new Converter<ContactRow, Contact>() {
            @Override
            public Contact convert(ContactRow row) {
                final Contact dto = new Contact();
                dto.setId(row.getExternalId());
                dto.setCreatedDateTime(row.getCreated());
                dto.setLastModifiedDateTime(row.getModified());
                dto.setDisplayName(row.getDisplayName());
                dto.setChangeKey(row.getChangeKey());
                final EmailAddress emailAddress = new EmailAddress();
                emailAddress.setAddress(row.getEmailAddress());
                // An email object is attached only when the stored address is non-empty. A contact
                // without an address therefore comes back with no email object rather than an
                // empty one.
                if (StringUtils.notEmpty(emailAddress.getAddress()))
                    dto.setEmailAddress(emailAddress);
                return dto;
            }
        };
    }

    @Override
    protected Converter<Contact, ContactRow> dto2row() {
        return new Converter<Contact, ContactRow>() {
            @Override
            public ContactRow convert(Contact dto) {
                final ContactRow row = new ContactRow();
                row.setExternalId(dto.getId());
                row.setDisplayName(StringUtils.correctValue(dto.getDisplayName(), "", OutlookUtil.MAX_CONTACT_NAME_LENGTH));
                row.setModified(DatetimeUtils.getDateTimeZone(dto.getLastModifiedDateTime()));
                row.setCreated(DatetimeUtils.getDateTimeZone(dto.getCreatedDateTime()));
                row.setChangeKey(CommonUtils.valueOrEmpty(dto.getChangeKey()));
                row.setImmutableId(StringUtils.correctValue(dto.getImmutableId(), "", OutlookUtil.MAX_IMMUTABLE_ID_LENGTH));
                // Both phone columns come from the same list, filtered by the type label passed to
                // getPhones.
                if (Objects.nonNull(dto.getPhones())) {
                    row.setBusinessPhone(OutlookUtil.getPhones(dto.getPhones(), "business"));
                    row.setCellPhone(OutlookUtil.getPhones(dto.getPhones(), "mobile"));
                }

                // The address list wins over the single address: a list of a@x and b@y is stored
                // as "a@x b@y". The single emailAddress is used only when the list is null or
                // empty.
                if (!CollectionUtils.isEmpty(dto.getEmailAddresses()))
                    row.setEmailAddress(dto.getEmailAddresses().stream().map(EmailAddress::getAddress).collect(Collectors.joining(" ")));
                else if (Objects.nonNull(dto.getEmailAddress()))
                    row.setEmailAddress(CommonUtils.valueOrEmpty(dto.getEmailAddress().getAddress()));

                // The length cap runs after both branches, so the joined multi-address string is
                // truncated too.
                row.setEmailAddress(StringUtils.correctValue(row.getEmailAddress(), "", OutlookUtil.MAX_EMAIL_ADDRESS_LENGTH));
                row.setSize(0L);
                // There is no break here, because two different properties are wanted. If the same
                // id appears twice, the later value overwrites the earlier one. Long.valueOf
                // throws NumberFormatException on a non-numeric size.
                if (Objects.nonNull(dto.getSingleValueExtendedProperties()))
                    for (ExtendedProperty property : dto.getSingleValueExtendedProperties()) {
                        if (Objects.equals(OutlookUtil.pidTagHex(OutlookUtil.PID_TAG_ITEM_SIZE), property.getId()))
                            row.setSize(Long.valueOf(property.getValue()));
                        // The car phone value is stored as the property's raw string, with no
                        // length cap applied.
                        if (Objects.equals(OutlookUtil.pidTagHex(14878L, String.class), property.getId()))
                            row.setCarPhone(property.getValue());

                    }
                return row;
            }
        };
    }

}
