/*
 * Converts message recipients between a contact that carries an email address and a database row
 * holding just the address and the display name.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class OutlookMessageRecipientConverter extends AbstractConverter<Contact, RecipientRow> {

    @Override
    protected Converter<RecipientRow, Contact> row2dto() {
        return new Converter<RecipientRow, Contact>() {
            @Override
            public Contact convert(RecipientRow row) {
                final Contact dto = new Contact();
                // A fresh email object is always attached, so the returned contact has one even
                // when both row columns are null.
                final EmailAddress emailAddress = new EmailAddress();
                emailAddress.setAddress(row.getAddress());
                emailAddress.setName(row.getName());
                dto.setEmailAddress(emailAddress);
                return dto;
            }
        };
    }

    @Override
    protected Converter<Contact, RecipientRow> dto2row() {
        return new Converter<Contact, RecipientRow>() {
            @Override
            public RecipientRow convert(Contact dto) {
                final RecipientRow row = new RecipientRow();
                // The contact's email address object is dereferenced directly, so callers must
                // pass contacts that have one. Address and name are each capped at their own
                // limit, with an empty string as the second argument.
                row.setAddress(StringUtils.correctValue(dto.getEmailAddress().getAddress(), "", OutlookUtil.MAX_RECIPIENT_ADDRESS_LENGTH));
                row.setName(StringUtils.correctValue(dto.getEmailAddress().getName(), "", OutlookUtil.MAX_RECIPIENT_NAME_LENGTH));
                return row;
            }
        };
    }

}
