/*
 * Converts mail folders between the Outlook API model and database rows. It copies the name,
 * well-known name and id, and turns the edit permission into a read-only flag when writing.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class OutlookFolderConverter extends AbstractConverter<Folder, FolderRow> {

    @Override
    protected Converter<FolderRow, Folder> row2dto() {
        return new Converter<FolderRow, Folder>() {
            @Override
            public Folder convert(FolderRow row) {
                final Folder dto = new Folder();
                dto.setWellKnownName(row.getWellKnownName());
                dto.setDisplayName(row.getDisplayName());
                dto.setId(row.getExternalId());
                return dto;
            }
        };
    }

    @Override
    protected Converter<Folder, FolderRow> dto2row() {
        return new Converter<Folder, FolderRow>() {
            @Override
            public FolderRow convert(Folder dto) {
                final FolderRow row = new FolderRow();
                // The display name is capped at the folder name length, while the well-known name
                // and id are copied unchanged.
                row.setDisplayName(StringUtils.correctValue(dto.getDisplayName(), "", OutlookUtil.MAX_FOLDER_NAME_LENGTH));
                // Read-only is the negation of canEdit, with a missing value counted as editable.
                // So null gives readOnly false, and false gives readOnly true. The flag is not
                // carried back when a row is read.
                row.setReadOnly(!CommonUtils.valueOrDefault(dto.getCanEdit(), Boolean.TRUE));
                row.setWellKnownName(dto.getWellKnownName());
                row.setExternalId(dto.getId());
                return row;
            }
        };
    }

}
