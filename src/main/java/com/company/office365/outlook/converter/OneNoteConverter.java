/*
 * Maps a OneNote gate item onto a OneNoteRow for storage, copying the display name, last modified
 * time and id into the row.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.office365.outlook.gate.model.item.OneNote;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class OneNoteConverter extends AbstractConverter<OneNote, OneNoteRow> {
    @Override
    protected Converter<OneNoteRow, OneNote> row2dto() {
        return new Converter<OneNoteRow, OneNote>() {
            @Override
            public OneNote convert(OneNoteRow row) {
                return new OneNote();
            }
        };
    }

    @Override
    protected Converter<OneNote, OneNoteRow> dto2row() {
        return new Converter<OneNote, OneNoteRow>() {
            @Override
            public OneNoteRow convert(OneNote dto) {
                OneNoteRow row = new OneNoteRow();
                // The display name goes through valueOrEmpty, and when that gives an empty string
                // the title is used instead. A note with no display name and title "Notes" is
                // stored as "Notes". One lacking both gets whatever valueOrEmpty returns for the
                // title.
                row.setDisplayName(CommonUtils.valueOrEmpty(dto.getDisplayName()));
                if (StringUtils.isEmpty(row.getDisplayName()))
                    row.setDisplayName(CommonUtils.valueOrEmpty(dto.getTitle()));
                row.setModified(dto.getLastModifiedDateTime());
                // The gate id is stored in the row's externalId field.
                row.setExternalId(dto.getId());
                return row;
            }
        };
    }


}
