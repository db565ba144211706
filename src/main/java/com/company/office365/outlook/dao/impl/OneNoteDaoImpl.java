/*
 * Reads OneNote rows through the SQL scripts in the one-note script folder, with two lookups
 * beyond the base DAO. getRecursive builds a main select filtering on the ID column and column 10
 * in ascending order. It then swaps that select's :OneNoteId placeholder for a grouped max-ID
 * select, so both run as one statement on the system DAO. getRecursiveFull asks the point DAO for
 * a point's parent IDs. It then takes the max ID per column-1 group among rows whose column 7
 * holds one of those IDs, and loads those rows with the caller's criteria.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.model.PointRow;
import com.company.office365.outlook.dao.OneNoteDao;
import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.util.RowUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class OneNoteDaoImpl extends AbstractDao<OneNoteRow> implements OneNoteDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/one-note/%s";

    public OneNoteDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public List<OneNoteRow> getRecursive(OneNoteRow oneNoteRow, DaoCriteria.Builder builder) {
        // Parameters are taken before the ID column is replaced on the next line, so they keep the
        // caller's values; the caller's row itself is changed in place.
        MapSqlParameterSource params = RowUtils.mapSqlParameters(oneNoteRow);
        oneNoteRow.setColumnValue(OneNoteRow.ID_INDEX, Collections.emptyList());
        String mainQuery = RowUtils.createSelect(oneNoteRow, builder.setFilterColumns(RowUtils.buildColumns(oneNoteRow, OneNoteRow.ID_INDEX, 10))
                .setOrder(Ordering.ASC));
        return getSessionFactory().getDaoFactory().getSystemDao().query(getRecursive(mainQuery, oneNoteRow), params, RowUtils.createMapper(getEmptyRow()));
    }

    private String getRecursive(String mainQuery, OneNoteRow oneNoteRow) {
        boolean[] outColumns = RowUtils.buildColumnsHavingValue(oneNoteRow, 7, 5);
        String secondQuery = RowUtils.createSelect(oneNoteRow, DaoCriteria.newBuilder().setFilterColumns(outColumns)
                .setGroupColumns(RowUtils.buildColumns(oneNoteRow, 1))
                .setMaxColumns(RowUtils.buildColumns(oneNoteRow, OneNoteRow.ID_INDEX))
                .setOrderColumns(RowUtils.buildColumns(oneNoteRow)));
        // strip the statement terminator so the select can be embedded as a subquery
        secondQuery = secondQuery.substring(0, secondQuery.length() - 1);
        // This is a plain text replace: every :OneNoteId in the main query becomes the subquery,
        // and a main query without the placeholder comes back unchanged.
        return mainQuery.replace(":OneNoteId", secondQuery);
    }

    @Override
    public List<OneNoteRow> getRecursiveFull(PointRow pointRow, DaoCriteria daoCriteria) {
        OneNoteRow oneNoteFilter = new OneNoteRow();
        oneNoteFilter.setColumnValue(7, getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        List<String> oneNoteIds = getSessionFactory().getDaoFactory().getSystemDao().queryList(RowUtils.createSelect(oneNoteFilter, DaoCriteria.newBuilder()
                        .setMaxColumns(RowUtils.buildColumns(OneNoteRow.class, OneNoteRow.ID_INDEX))
                        .setFilterColumns(RowUtils.buildColumns(OneNoteRow.class, 7))
                        .setGroupColumns(RowUtils.buildColumns(OneNoteRow.class, 1))
                        .setOrderColumns(RowUtils.buildColumns(OneNoteRow.class))),
                RowUtils.mapSqlParameters(oneNoteFilter), String.class);
        // With no matching IDs the method returns at once, instead of running getRows with an
        // empty ID list.
        if (oneNoteIds.isEmpty()) {
            return Collections.emptyList();
        }
        OneNoteRow oneNoteRow = new OneNoteRow();
        oneNoteRow.setColumnValue(OneNoteRow.ID_INDEX, oneNoteIds);
        return getRows(oneNoteRow, daoCriteria);
    }

}
