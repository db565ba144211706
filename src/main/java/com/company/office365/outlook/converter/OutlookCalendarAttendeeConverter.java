/*
 * Converts meeting attendees between the gate Contact and AttendeeRow. Both directions copy the
 * address and name. The attendee type is translated by a pair of private getType overloads, one
 * per enum, and the compiler picks the overload from the argument's static type. Only OPTIONAL,
 * REQUIRED and RESOURCE have a counterpart, and any other constant maps to null.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.AttendeeRow;
import com.company.office365.outlook.gate.model.item.AttendeeType;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class OutlookCalendarAttendeeConverter extends AbstractConverter<Contact, AttendeeRow> {
    @Override
    protected Converter<AttendeeRow, Contact> row2dto() {
        return new Converter<AttendeeRow, Contact>() {
            @Override
            public Contact convert(AttendeeRow row) {
                // The row's address and name go into one new gate EmailAddress, set as the
                // contact's emailAddress. The emailAddresses list is left unset.
                Contact dto = new Contact();
                EmailAddress emailAddress = new EmailAddress();
                emailAddress.setAddress(row.getAddress());
                emailAddress.setName(row.getName());
                dto.setEmailAddress(emailAddress);
                // row.getType() must not be null, because a switch on a null enum throws
                // NullPointerException.
                dto.setType(getType(row.getType()));
                return dto;
            }
        };
    }

    /**
     * Maps the stored attendee type to the gate type of the same name. Any other constant yields
     * null.
     */
    private AttendeeType getType(com.company.office365.outlook.dao.model.data.AttendeeType type) {
        switch (type){
            case OPTIONAL:
                return AttendeeType.OPTIONAL;
            case REQUIRED:
                return AttendeeType.REQUIRED;
            case RESOURCE:
                return AttendeeType.RESOURCE;
            default:
                return null;
        }
    }

    @Override
    protected Converter<Contact, AttendeeRow> dto2row() {
        return new Converter<Contact, AttendeeRow>() {
            @Override
            public AttendeeRow convert(Contact dto) {
                AttendeeRow row = new AttendeeRow();
                // The contact must carry an EmailAddress, since both lines dereference it. The
                // address and name each go through StringUtils.correctValue with "" and 255.
                row.setAddress(StringUtils.correctValue(dto.getEmailAddress().getAddress(), "", 255));
                row.setName(StringUtils.correctValue(dto.getEmailAddress().getName(), "", 255));
                // A contact with a null type is stored as OPTIONAL. This also keeps a null from
                // reaching the switch in getType.
                row.setType(getType(CommonUtils.valueOrDefault(dto.getType(),AttendeeType.OPTIONAL)));
                return row;
            }
        };
    }

    /**
     * Maps the gate attendee type to the stored type of the same name. Any other constant returns
     * null, so the row's type is null.
     */
    private com.company.office365.outlook.dao.model.data.AttendeeType getType(AttendeeType type) {
        switch (type){
            case OPTIONAL:
                return com.company.office365.outlook.dao.model.data.AttendeeType.OPTIONAL;
            case REQUIRED:
                return com.company.office365.outlook.dao.model.data.AttendeeType.REQUIRED;
            case RESOURCE:
                return com.company.office365.outlook.dao.model.data.AttendeeType.RESOURCE;
            default:
                return null;
        }
    }
}
