/*
 * Queries calendar rows for a point and folder: it counts and pages them, resolves them by
 * immutable identifiers, and searches them by attendee address, body text or subject. The count,
 * paged and immutable-id methods build SQL with RowUtils from the caller's row. They then splice a
 * generated sub-query into the main query in place of the literal :CalendarId and run the result
 * through the system DAO. The three searches instead load fixed SQL scripts, picking a full
 * variant when the folder id is empty, and run them through the named-parameter JDBC template.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.outlook.dao.CalendarDao;
import com.company.office365.outlook.dao.model.AttendeeRow;
import com.company.office365.outlook.dao.model.CalendarBodyRow;
import com.company.office365.outlook.dao.model.CalendarRow;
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
public class CalendarDaoImpl extends AbstractDao<CalendarRow>
        implements CalendarDao {

    /**
     * Relative script names such as attendee/search.sql are loaded against this folder pattern.
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/calendar/%s";

    public CalendarDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public long getRecursiveCount(CalendarRow calendarId) {
        // Parameters are built from the row before column 0 is cleared, so they come from the
        // caller's values; the caller's row keeps an empty list in column 0 after the call.
        final var params = RowUtils.mapSqlParameters(calendarId);
        calendarId.setColumnValue(0, Collections.emptyList());
        // Column 0 is set as the count column and filtering uses buildColumns(row, 0, 20), so the
        // query yields one count, read below as a long.
        var mainQuery = RowUtils.createSelect(calendarId, DaoCriteria.newBuilder()
                .setOrderColumns(RowUtils.buildColumns(CalendarRow.class))
                .setCountColumns(RowUtils.buildColumns(CalendarRow.class, 0))
                .setFilterColumns(RowUtils.buildColumns(calendarId, 0, 20)));
        // The generated select must contain :CalendarId for the sub-query to be spliced in;
        // String.replace swaps every occurrence, and if there is none the query runs unchanged.
        mainQuery = getRecursive(calendarId, mainQuery);
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(mainQuery, params, Long.TYPE);
    }

    @Override
    public List<CalendarRow> getRecursive(CalendarRow calendarId, DaoCriteria.Builder criteria) {
        final var params = RowUtils.mapSqlParameters(calendarId);
        calendarId.setColumnValue(0, Collections.emptyList());
        // The caller's builder is changed in place: its filter columns are overwritten and
        // ordering is set to column 6 descending, on top of any paging it already carries.
        var mainQuery = RowUtils.createSelect(calendarId, criteria
                .setFilterColumns(RowUtils.buildColumns(calendarId, 0, 20))
                .setOrderColumns(RowUtils.buildColumns(calendarId, 6))
                .setOrder(Ordering.DESC));
        mainQuery = getRecursive(calendarId, mainQuery);
        return getSessionFactory().getDaoFactory().getSystemDao().query(mainQuery, params, RowUtils.createMapper(getEmptyRow()));
    }

    @Override
    public List<CalendarRow> getRecursiveByImmutableIds(CalendarRow calendarId) {
        final var params = RowUtils.mapSqlParameters(calendarId);
        // Same parameter capture and row mutation as in getRecursiveCount.
        calendarId.setColumnValue(0, Collections.emptyList());
        var mainQuery = RowUtils.createSelect(calendarId, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(calendarId, 0, 20))
                .setOrderColumns(RowUtils.buildColumns(CalendarRow.class)));
        // Differs from the sub-query in the private getRecursive: it filters on buildColumns(row,
        // 8, 10) whether or not those columns hold values, and groups by buildColumns(row, 1, 3)
        // rather than column 1 alone.
        var subQuery = RowUtils.createSelect(calendarId, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(calendarId, 8, 10))
                .setGroupColumns(RowUtils.buildColumns(calendarId, 1, 3))
                .setMaxColumns(RowUtils.buildColumns(calendarId, 0))
                .setOrderColumns(RowUtils.buildColumns(CalendarRow.class)));
        // drop the trailing character so the select can be embedded as a sub-query
        subQuery = subQuery.substring(0, subQuery.length() - 1);
        mainQuery = mainQuery.replace(":CalendarId", subQuery);
        return getSessionFactory().getDaoFactory().getSystemDao().query(mainQuery, params, RowUtils.createMapper(getEmptyRow()));
    }

    /**
     * Builds the sub-query shared by the count and paged queries: it filters only on the columns
     * returned by buildColumnsHavingValue(row, 8, 3), groups by column 1 and takes column 0 as the
     * max column.
     */
    private String getRecursive(CalendarRow calendarId, String mainQuery) {
        final var columns = RowUtils.buildColumnsHavingValue(calendarId, 8, 3);
        var subQuery = RowUtils.createSelect(calendarId, DaoCriteria.newBuilder()
                .setFilterColumns(columns)
                .setGroupColumns(RowUtils.buildColumns(calendarId, 1))
                .setMaxColumns(RowUtils.buildColumns(calendarId, 0))
                .setOrderColumns(RowUtils.buildColumns(calendarId)));
        // drop the trailing character so the select can be embedded as a sub-query
        subQuery = subQuery.substring(0, subQuery.length() - 1);
        return mainQuery.replace(":CalendarId", subQuery);
    }

    @Override
    public List<CalendarRow> searchCalendars(AttendeeRow attendee, CalendarRow calendarId) {
        // Lowercased and wrapped with % for the LIKE match; a null address throws
        // NullPointerException before any query runs.
        var address = attendee.getAddress().toLowerCase();
        final var params = new MapSqlParameterSource();
        params.addValue("PointId", calendarId.getPointId());
        params.addValue("FolderId", calendarId.getFolderId());
        params.addValue("Address", StringUtils.wrap(address, "%"));
        var script = SqlUtils.loadScript(getScriptPath(), "attendee/search.sql");
        // attendee/search.sql is the default, and an empty folder id switches to
        // attendee/search-full.sql; FolderId is bound in both cases.
        if (StringUtils.isEmpty(calendarId.getFolderId())) {
            script = SqlUtils.loadScript(getScriptPath(), "attendee/search-full.sql");
        }
        return getNamedParameterJdbcTemplate().query(script, params, RowUtils.createMapper(getEmptyRow()));
    }

    @Override
    public List<CalendarRow> searchCalendars(CalendarBodyRow calendarBody, CalendarRow calendarId) {
        // Follows the same pattern as the attendee search, with the body text bound as Body; a
        // null body throws NullPointerException.
        var body = calendarBody.getBody().toLowerCase();
        final var params = new MapSqlParameterSource();
        params.addValue("PointId", calendarId.getPointId());
        params.addValue("FolderId", calendarId.getFolderId());
        params.addValue("Body", StringUtils.wrap(body, "%"));
        var script = SqlUtils.loadScript(getScriptPath(), "body/search.sql");
        if (StringUtils.isEmpty(calendarId.getFolderId())) {
            script = SqlUtils.loadScript(getScriptPath(), "body/search-full.sql");

        }
        return getNamedParameterJdbcTemplate().query(script, params, RowUtils.createMapper(getEmptyRow()));
    }

    @Override
    public List<CalendarRow> search(CalendarRow calendarRow) {
        // Subject search uses the same lowercase, wildcard and script-choice rules, with
        // search.sql or search-full.sql taken directly from the calendar script folder.
        var subject = calendarRow.getSubject().toLowerCase();
        final var params = new MapSqlParameterSource();
        params.addValue("PointId", calendarRow.getPointId());
        params.addValue("FolderId", calendarRow.getFolderId());
        params.addValue("Subject", StringUtils.wrap(subject, "%"));
        var script = SqlUtils.loadScript(getScriptPath(), "search.sql");
        if (StringUtils.isEmpty(calendarRow.getFolderId())) {
            script = SqlUtils.loadScript(getScriptPath(), "search-full.sql");
        }
        return getNamedParameterJdbcTemplate().query(script, params, RowUtils.createMapper(getEmptyRow()));
    }
}
