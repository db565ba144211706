/*
 * Loads mail attachment rows by message id and counts attachments for a list of point ids through
 * the select-recursive-count.sql script.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.outlook.dao.MailAttachmentDao;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.product.util.SqlUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class MailAttachmentDaoImpl extends AbstractDao<MailAttachmentRow> implements MailAttachmentDao {

    private final static String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/message/attachment/%s";

    private static final String SCRIPT_NAME_SELECT_RECURSIVE_COUNT = "select-recursive-count.sql";

    /**
     * Named parameter under which the count script receives the point id list.
     */
    private static final String PARAM_NAME_POINT_IDS = "PointIds";

    public MailAttachmentDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }


    @Override
    public List<MailAttachmentRow> getRows(Collection<String> messageIds) {
        // An empty collection returns an empty list without issuing a query.
        if (messageIds.isEmpty()) {
            return Collections.emptyList();
        }
        MailAttachmentRow filter = new MailAttachmentRow();
        // Filters column 1 by the given message ids and delegates to the inherited getRows.
        filter.setColumnValue(1, messageIds);
        return getRows(filter);
    }


    @Override
    public long getRecursiveCount(List<String> pointIds) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue(PARAM_NAME_POINT_IDS, pointIds);

        // Loads the script from this DAO's script folder on every call and reads a single long
        // result.
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(
                                    SqlUtils.loadScript(getScriptPath(), SCRIPT_NAME_SELECT_RECURSIVE_COUNT),
                                    params, long.class);
    }
}
