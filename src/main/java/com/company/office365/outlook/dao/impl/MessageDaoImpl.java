/*
 * Builds and runs message queries for AbstractDao from MessageRow filters. The recursive methods
 * generate a main select, then a subselect taking the maximum column 0 per group, and splice it
 * over every ":MessageId" placeholder before running the text through the system DAO. Parameters
 * are mapped from the filter before its column 0 is overwritten with an empty list, so the
 * caller's filter is changed. The three search methods bind a lowercased, %-wrapped term with
 * point and folder ids and pick a scoped or "-full" script depending on whether a folder id is
 * given.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.outlook.dao.MessageDao;
import com.company.office365.outlook.dao.model.MailBodyRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;
import com.company.product.util.StringUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class MessageDaoImpl extends AbstractDao<MessageRow> implements MessageDao {
    /**
     * Pattern with a %s slot, handed to AbstractDao; the search methods load scripts, including
     * ones under recipient/ and body/, relative to it.
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/message/%s";

    public MessageDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public long getRecursiveCount(MessageRow filter) {
        // Parameters are captured before the next line overwrites column 0, so they keep the
        // caller's original value.
        MapSqlParameterSource params = RowUtils.mapSqlParameters(filter);

        filter.setColumnValue(0, Collections.emptyList());

        // Count query: counts column 0 and filters on columns 0 and 22; getRecursive then fills
        // its ":MessageId" placeholders.
        String mainQuery = RowUtils.createSelect(filter, DaoCriteria.newBuilder()
                .setOrderColumns(RowUtils.buildColumns(MessageRow.class))
                .setCountColumns(RowUtils.buildColumns(MessageRow.class, 0))
                .setFilterColumns(RowUtils.buildColumns(filter, 0, 22))
        );

        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(getRecursive(filter, mainQuery), params, long.class);
    }

    @Override
    public List<MessageRow> getRecursive(MessageRow filter, DaoCriteria.Builder builder) {
        MapSqlParameterSource params = RowUtils.mapSqlParameters(filter);

        filter.setColumnValue(0, Collections.emptyList());

        // The caller's builder is changed in place: filter columns 0 and 22 and descending order
        // on column 4 are set on it.
        String mainQuery = RowUtils.createSelect(filter, builder
                .setFilterColumns(RowUtils.buildColumns(filter, 0, 22))
                .setOrderColumns(RowUtils.buildColumns(MessageRow.class, 4))
                .setOrder(Ordering.DESC)
        );

        return getSessionFactory().getDaoFactory().getSystemDao()
                .query(getRecursive(filter, mainQuery), params, RowUtils.createMapper(getEmptyRow()));
    }

    @Override
    public List<MessageRow> getRecursiveByImmutableIds(MessageRow filter) {
        MapSqlParameterSource params = RowUtils.mapSqlParameters(filter);

        filter.setColumnValue(0, Collections.emptyList());

        String mainQuery = RowUtils.createSelect(filter, DaoCriteria.newBuilder()
            .setFilterColumns(RowUtils.buildColumns(filter, 0, 22))
            .setOrderColumns(RowUtils.buildColumns(MessageRow.class))
        );

        // Subselect filters on columns 20 and 11, groups by columns 1 and 3 and takes the maximum
        // column 0 per group, unlike getRecursive, which groups by column 1 only.
        String subQuery = RowUtils.createSelect(filter, DaoCriteria.newBuilder()
            .setFilterColumns(RowUtils.buildColumns(filter, 20, 11))
            .setGroupColumns(RowUtils.buildColumns(filter, 1, 3))
            .setMaxColumns(RowUtils.buildColumns(filter, 0))
            .setOrderColumns(RowUtils.buildColumns(MessageRow.class))
        );
        // Drops the last character of the generated subselect before it replaces ":MessageId".
        subQuery = subQuery.substring(0, subQuery.length() - 1);

        return getSessionFactory().getDaoFactory().getSystemDao()
            .query(mainQuery.replace(":MessageId", subQuery), params, RowUtils.createMapper(getEmptyRow()));
    }

    /**
     * Only those of columns 20 and 3 that hold a value in the filter become the subselect's filter
     * columns; with neither set, none of the two is used.
     */
    private String getRecursive(MessageRow filter, String mainQuery) {
        boolean[] outColumns = RowUtils.buildColumnsHavingValue(filter, new int[]{20, 3});

        String secondQuery = RowUtils.createSelect(filter, DaoCriteria.newBuilder()
                .setFilterColumns(outColumns)
                .setGroupColumns(RowUtils.buildColumns(filter, 1))
                .setMaxColumns(RowUtils.buildColumns(filter, 0))
                .setOrderColumns(RowUtils.buildColumns(filter))
        );
        secondQuery = secondQuery.substring(0, secondQuery.length() - 1);

        return mainQuery.replace(":MessageId", secondQuery);
    }

    @Override
    public List<MessageRow> searchMessages(RecipientRow recipientRow, MessageRow row) {
        // The recipient address is lowercased and passed through StringUtils.wrap with "%"; the
        // point and folder ids come from the message row, not the recipient row.
        String address = recipientRow.getAddress().toLowerCase();

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("PointId", row.getPointId());
        params.addValue("FolderId", row.getFolderId());
        params.addValue("Address", StringUtils.wrap(address, "%"));

        String query = SqlUtils.loadScript(getScriptPath(), "recipient/search.sql");
        // An empty folder id discards the script just loaded and uses recipient/search-full.sql,
        // still binding the empty FolderId.
        if (StringUtils.isEmpty(row.getFolderId())) {
            query = SqlUtils.loadScript(getScriptPath(), "recipient/search-full.sql");
        }

        return getSessionFactory().getDaoFactory().getSystemDao()
                .query(query, params, RowUtils.createMapper(getEmptyRow()));
    }

    @Override
    public List<MessageRow> searchMessages(MailBodyRow mailBodyRow, MessageRow row) {
        // Same scheme as the recipient search, applied to the lowercased body text and the body/
        // scripts.
        String body = mailBodyRow.getBody().toLowerCase();

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("PointId", row.getPointId());
        params.addValue("FolderId", row.getFolderId());
        params.addValue("Body", StringUtils.wrap(body, "%"));

        String query = SqlUtils.loadScript(getScriptPath(), "body/search.sql");
        if (StringUtils.isEmpty(row.getFolderId())) {
            query = SqlUtils.loadScript(getScriptPath(), "body/search-full.sql");
        }

        return getSessionFactory().getDaoFactory().getSystemDao()
                .query(query, params, RowUtils.createMapper(getEmptyRow()));
    }

    @Override
    public List<MessageRow> search(MessageRow messageRow) {
        // Subject search: the lowercased subject is wrapped with "%" and search.sql is swapped for
        // search-full.sql when no folder id is set.
        String subject = messageRow.getSubject().toLowerCase();

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("PointId", messageRow.getPointId());
        params.addValue("FolderId", messageRow.getFolderId());
        params.addValue("Subject", StringUtils.wrap(subject, "%"));

        String query = SqlUtils.loadScript(getScriptPath(), "search.sql");
        if (StringUtils.isEmpty(messageRow.getFolderId())) {
            query = SqlUtils.loadScript(getScriptPath(), "search-full.sql");
        }

        return getSessionFactory().getDaoFactory().getSystemDao()
                .query(query, params, RowUtils.createMapper(getEmptyRow()));
    }
}
