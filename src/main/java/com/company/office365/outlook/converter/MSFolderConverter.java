/*
 * Maps an EWS Folder to a FolderRow; row2dto throws CommonException.unsupported(), so only the
 * Folder-to-row direction works. The display name, unique id and well-known name are each read
 * through readValue with a null fallback, and readOnly is always false.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.product.exception.CommonException;

import java.util.Objects;

import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.Folder;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

import static com.company.product.util.CommonUtils.readValue;

@Component
public class MSFolderConverter extends AbstractConverter<Folder, FolderRow> {

    @Override
    protected Converter<FolderRow, Folder> row2dto() {
        return new Converter<FolderRow, Folder>() {
            @Override
            public Folder convert(FolderRow source) {
                throw CommonException.unsupported();
            }
        };
    }

    @Override
    protected Converter<Folder, FolderRow> dto2row() {
        return new Converter<Folder, FolderRow>() {
            @Override
            public FolderRow convert(Folder dto) {
                FolderRow row = new FolderRow();
                row.setDisplayName(readValue(dto::getDisplayName, null));
                row.setExternalId(readValue(() -> dto.getId().getUniqueId(), null));
                row.setReadOnly(false);
                // wellKnownName is set only when the FolderId carries a WellKnownFolderName,
                // stored as the enum's name(), for example Inbox becomes "Inbox". An id-only
                // folder leaves it unset.
                WellKnownFolderName wellKnownFolderName = readValue(() -> dto.getId().getFolderName(), null);
                if(Objects.nonNull(wellKnownFolderName)){
                    row.setWellKnownName(wellKnownFolderName.name());
                }

                return row;
            }
        };
    }
}
