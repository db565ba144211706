/*
 * Builds and runs contact queries for AbstractDao, mostly by generating select text with RowUtils
 * from a ContactRow filter and a DaoCriteria builder. The recursive lookups generate a main
 * select, then a grouped subselect that takes the maximum column 0 per group, and splice that
 * subselect over every ":ContactId" placeholder in the main text before running it through the
 * system DAO. Parameters are mapped from the filter before its column 0 is overwritten with an
 * empty list, so the caller's filter comes back changed. The two search methods instead load fixed
 * SQL scripts and bind lowercased, %-wrapped text.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.outlook.dao.ContactDao;
import com.company.office365.outlook.dao.model.ContactRow;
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
public class ContactDaoImpl extends AbstractDao<ContactRow> implements ContactDao {
    /**
     * Pattern with a %s slot, handed to AbstractDao as this DAO's script location; getScriptPath()
     * later supplies it to SqlUtils.loadScript in the search methods.
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/contact/%s";

    public ContactDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public long getRecursiveCount(ContactRow filter) {
        // Parameters are taken from the filter as the caller passed it, before the next line
        // replaces its column 0 value, so the bound values still carry the original column 0.
        MapSqlParameterSource params = RowUtils.mapSqlParameters(filter);

        filter.setColumnValue(0, Collections.emptyList());

        // Count query: counts column 0 and filters on columns 0 and 15; getRecursive then replaces
        // its ":ContactId" placeholders with the subselect.
        String mainQuery = RowUtils.createSelect(filter, DaoCriteria.newBuilder()
                .setOrderColumns(RowUtils.buildColumns(ContactRow.class))
                .setCountColumns(RowUtils.buildColumns(ContactRow.class, 0))
                .setFilterColumns(RowUtils.buildColumns(filter, 0, 15))
        );

        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(getRecursive(filter, mainQuery), params, long.class);
    }

    @Override
    public List<ContactRow> getRecursive(ContactRow filter, DaoCriteria.Builder builder) {
        MapSqlParameterSource params = RowUtils.mapSqlParameters(filter);

        filter.setColumnValue(0, Collections.emptyList());

        // The caller's builder is changed in place: filter columns 0 and 15 and ascending order on
        // columns 3 then 0 are set on it.
        String mainQuery = RowUtils.createSelect(filter, builder
                .setFilterColumns(RowUtils.buildColumns(filter, 0, 15))
                .setOrderColumns(3, 0)
                .setOrder(Ordering.ASC));

        return getSessionFactory().getDaoFactory().getSystemDao()
                .query(getRecursive(filter, mainQuery), params, RowUtils.createMapper(getEmptyRow()));
    }

    @Override
    public List<ContactRow> getRecursiveByImmutableIds(ContactRow filter) {
        MapSqlParameterSource params = RowUtils.mapSqlParameters(filter);

        filter.setColumnValue(0, Collections.emptyList());

        String mainQuery = RowUtils.createSelect(filter, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(filter, 0, 15))
                .setOrderColumns(RowUtils.buildColumns(ContactRow.class))
        );

        // Subselect filters on columns 8 and 4, groups by columns 1 and 7 and takes the maximum
        // column 0 per group, unlike getRecursive, which groups by column 1 alone.
        String subQuery = RowUtils.createSelect(filter, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(filter, 8, 4))
                .setGroupColumns(RowUtils.buildColumns(filter, 1, 7))
                .setMaxColumns(RowUtils.buildColumns(filter, 0))
                .setOrderColumns(RowUtils.buildColumns(ContactRow.class))
        );
        // Drops the last character of the generated subselect text before it is embedded in the
        // main query.
        subQuery = subQuery.substring(0, subQuery.length() - 1);

        return getSessionFactory().getDaoFactory().getSystemDao()
                .query(mainQuery.replace(":ContactId", subQuery), params, RowUtils.createMapper(getEmptyRow()));
    }

    /**
     * Returns mainQuery with every ":ContactId" replaced by a subselect of maximum column 0 per
     * column 1 group; only those of columns 8 and 7 that hold a value in the filter become its
     * filter columns, so with only column 8 set it filters on column 8 alone.
     */
    private String getRecursive(ContactRow filter, String mainQuery) {
        boolean[] outColumns = RowUtils.buildColumnsHavingValue(filter, new int[]{8, 7});

        String secondQuery = RowUtils.createSelect(filter, DaoCriteria.newBuilder()
                .setFilterColumns(outColumns)
                .setGroupColumns(RowUtils.buildColumns(filter, 1))
                .setMaxColumns(RowUtils.buildColumns(filter, 0))
                .setOrderColumns(RowUtils.buildColumns(filter))
        );
        secondQuery = secondQuery.substring(0, secondQuery.length() - 1);

        return mainQuery.replace(":ContactId", secondQuery);
    }

    @Override
    public List<ContactRow> searchEmail(ContactRow contactRow) {
        // The address is lowercased and passed through StringUtils.wrap with "%" before binding.
        String emailAddress = contactRow.getEmailAddress().toLowerCase();

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("PointId", contactRow.getPointId());
        params.addValue("FolderId", contactRow.getFolderId());
        params.addValue("EmailAddress", StringUtils.wrap(emailAddress, "%"));

        String query = SqlUtils.loadScript(getScriptPath(), "search-email.sql");
        // With an empty folder id the script loaded above is discarded and the "-full" variant is
        // used; both scripts receive the same three parameters, including the empty FolderId.
        if (StringUtils.isEmpty(contactRow.getFolderId())) {
            query = SqlUtils.loadScript(getScriptPath(), "search-email-full.sql");
        }

        return getNamedParameterJdbcTemplate().query(query, params, RowUtils.createMapper(getEmptyRow()));
    }

    @Override
    public List<ContactRow> searchName(ContactRow contactRow) {
        // Same scheme as searchEmail, applied to the lowercased display name and the search-name
        // scripts.
        String displayName = contactRow.getDisplayName().toLowerCase();

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("PointId", contactRow.getPointId());
        params.addValue("FolderId", contactRow.getFolderId());
        params.addValue("DisplayName", StringUtils.wrap(displayName, "%"));

        String query = SqlUtils.loadScript(getScriptPath(), "search-name.sql");
        if (StringUtils.isEmpty(contactRow.getFolderId())) {
            query = SqlUtils.loadScript(getScriptPath(), "search-name-full.sql");
        }

        return getNamedParameterJdbcTemplate().query(query, params, RowUtils.createMapper(getEmptyRow()));
    }
}
