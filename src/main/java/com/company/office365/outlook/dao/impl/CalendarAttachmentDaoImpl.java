/*
 * Reads calendar attachment rows by calendar identifiers and counts attachments for a list of
 * point identifiers. Row lookups go through AbstractDao with a probe row. The count loads a SQL
 * script from the attachment script folder and runs it through the system DAO, with the
 * identifiers bound by name.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.outlook.dao.CalendarAttachmentDao;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.product.util.SqlUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class CalendarAttachmentDaoImpl extends AbstractDao<CalendarAttachmentRow>
        implements CalendarAttachmentDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/calendar/attachment/%s";
    private static final String SCRIPT_NAME_SELECT_RECURSIVE_COUNT = "select-recursive-count.sql";
    /**
     * Must match the named parameter in select-recursive-count.sql, or the binding fails.
     */
    private static final String PARAM_NAME_POINT_IDS = "PointIds";

    public CalendarAttachmentDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public List<CalendarAttachmentRow> getRows(Collection<String> calendarIds) {
        if (calendarIds.isEmpty()) {
            return Collections.emptyList();
        }
        final var attachmentRow = new CalendarAttachmentRow();
        // column 1 holds the calendar identifier
        attachmentRow.setColumnValue(1, calendarIds);
        return getRows(attachmentRow);
    }

    @Override
    public long getRecursiveCount(List<String> pointIds) {
        // Unlike getRows, there is no empty-list check here: an empty pointIds list is bound and
        // sent to the script as is, and the single result is read as a primitive long.
        final var params = new MapSqlParameterSource();
        params.addValue(PARAM_NAME_POINT_IDS, pointIds);
        final var script = SqlUtils.loadScript(getScriptPath(), SCRIPT_NAME_SELECT_RECURSIVE_COUNT);
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(script, params, Long.TYPE);
    }
}
