/*
 * Converts directory users between the Outlook API model and database rows, copying profile fields
 * one to one in both directions.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.gate.model.item.User;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class OutlookUserConverter extends AbstractConverter<User, UserRow> {

    @Override
    protected Converter<UserRow, User> row2dto() {
        // Reading restores every column the writer fills. A user survives a round trip except for
        // a shortened display name or a null principal name that was stored as empty.
        return new Converter<UserRow, User>() {
            @Override
            public User convert(UserRow row) {
                final User dto = new User();
                dto.setPreferredLanguage(row.getPreferredLanguage());
                dto.setUserPrincipalName(row.getPrincipalName());
                dto.setOfficeLocation(row.getOfficeLocation());
                dto.setDisplayName(row.getDisplayName());
                dto.setMobilePhone(row.getMobilePhone());
                dto.setGivenName(row.getGivenName());
                dto.setJobTitle(row.getJobTitle());
                dto.setSurname(row.getSurname());
                dto.setId(row.getExternalId());
                dto.setMail(row.getMail());
                return dto;
            }
        };
    }

    @Override
    protected Converter<User, UserRow> dto2row() {
        return new Converter<User, UserRow>() {
            @Override
            public UserRow convert(User dto) {
                final UserRow row = new UserRow();
                // Only the display name is length-capped, at a literal 255 rather than an
                // OutlookUtil constant. Only the principal name gets a non-null default, an empty
                // string. Language, office location, phone, names, job title, id and mail are
                // stored exactly as received, nulls included.
                row.setDisplayName(StringUtils.correctValue(dto.getDisplayName(), "", 255));
                row.setPrincipalName(CommonUtils.valueOrEmpty(dto.getUserPrincipalName()));
                row.setPreferredLanguage(dto.getPreferredLanguage());
                row.setOfficeLocation(dto.getOfficeLocation());
                row.setMobilePhone(dto.getMobilePhone());
                row.setGivenName(dto.getGivenName());
                row.setJobTitle(dto.getJobTitle());
                row.setSurname(dto.getSurname());
                row.setExternalId(dto.getId());
                row.setMail(dto.getMail());
                return row;
            }
        };
    }
}
