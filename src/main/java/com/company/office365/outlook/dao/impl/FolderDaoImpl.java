/*
 * Builds folder queries for AbstractDao from FolderRow filters. Count and list methods generate a
 * main select, then splice a grouped subselect (maximum column 0 per column 3 group) over every
 * ":FolderId" placeholder; each caller picks which filter columns that subselect uses.
 * getRootFolder walks parent ids through get, and getRecursiveFull first collects folder ids for a
 * point and its parent points, then loads the rows for those ids through getRows. Methods that
 * take a filter overwrite its column 0 with an empty list after mapping parameters.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.model.PointRow;
import com.company.office365.outlook.dao.FolderDao;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.util.ArrayUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class FolderDaoImpl extends AbstractDao<FolderRow> implements FolderDao {
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/folder/%s";

    public FolderDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public long getRecursiveCount(FolderRow filter) {
        MapSqlParameterSource params = RowUtils.mapSqlParameters(filter);

        filter.setColumnValue(0, Collections.emptyList());

        // Filter columns for the count: always 0 and 9, plus 4 and 6 only when the filter holds
        // values there; a filter with column 6 set but not 4 yields [0, 9, 6].
        List<Integer> indexes = new ArrayList<>();
        indexes.add(0);
        if (filter.hasValue(4)) {
            indexes.add(4);
        }
        indexes.add(9);
        if (filter.hasValue(6)) {
            indexes.add(6);
        }

        String mainQuery = RowUtils.createSelect(filter, DaoCriteria.newBuilder()
                .setOrderColumns(RowUtils.buildColumns(FolderRow.class))
                .setCountColumns(RowUtils.buildColumns(FolderRow.class, 0))
                .setFilterColumns(RowUtils.buildColumns(filter, ArrayUtils.toPrimitive(indexes.toArray(new Integer[]{}))))
        );

        // The subselect filters on columns 7 and 5.
        return getSessionFactory().getDaoFactory().getSystemDao()
                .singleQuery(getRecursive(mainQuery, filter, 7, 5), params, long.class);
    }

    @Override
    public List<FolderRow> getRecursiveAll(FolderRow filter, DaoCriteria.Builder builder) {
        MapSqlParameterSource params = RowUtils.mapSqlParameters(filter);

        filter.setColumnValue(0, Collections.emptyList());

        // The caller's builder is changed in place: filter columns 0 and 9 and ascending order are
        // set on it.
        String mainQuery = RowUtils.createSelect(filter, builder
                .setFilterColumns(RowUtils.buildColumns(filter, 0, 9))
                .setOrder(Ordering.ASC)
        );

        return getSessionFactory().getDaoFactory().getSystemDao()
                .query(getRecursive(mainQuery, filter, 7, 5), params, RowUtils.createMapper(getEmptyRow()));
    }

    @Override
    public List<FolderRow> getRecursiveByParent(FolderRow filter, DaoCriteria.Builder builder) {
        MapSqlParameterSource params = RowUtils.mapSqlParameters(filter);

        filter.setColumnValue(0, Collections.emptyList());

        // Unlike getRecursiveAll, the main select also filters on column 6 and the subselect
        // filters on column 7 only.
        String mainQuery = RowUtils.createSelect(filter, builder
                .setFilterColumns(RowUtils.buildColumns(filter, 0, 9, 6))
                .setOrder(Ordering.ASC));

        return getSessionFactory().getDaoFactory().getSystemDao()
                .query(getRecursive(mainQuery, filter, 7), params, RowUtils.createMapper(getEmptyRow()));
    }


    @Override
    public FolderRow getRootFolder(String folderId) {
        // Follows parent ids with one get per level until a folder whose parent id is empty, which
        // is returned; for a chain child, parent, root it makes three get calls.
        for(;;) {
            FolderRow folder = get(folderId);
            if (StringUtils.isEmpty(folder.getParentId())) {
                return folder;
            }
            folderId = folder.getParentId();
        }
    }

    /**
     * The varargs choose the subselect's filter columns; the generated text loses its last
     * character and then replaces each ":FolderId" in mainQuery.
     */
    private String getRecursive(String mainQuery, FolderRow filter, int... filterColumnIndexes) {
        String secondQuery = RowUtils.createSelect(filter, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(filter, filterColumnIndexes))
                .setGroupColumns(RowUtils.buildColumns(filter, 3))
                .setMaxColumns(RowUtils.buildColumns(filter, 0))
                .setOrderColumns(RowUtils.buildColumns(filter))
        );
        secondQuery = secondQuery.substring(0, secondQuery.length() - 1);

        return mainQuery.replace(":FolderId", secondQuery);
    }

    @Override
    public List<FolderRow> getRecursiveFull(PointRow point, DaoCriteria daoCriteria) {
        FolderRow folderRowFilter = new FolderRow();
        // Column 7 is filtered by the ids the point DAO returns from getAllParentIds for this
        // point.
        List<String> pointIds = getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(point.getId());
        folderRowFilter.setColumnValue(7, pointIds);

        // Selects the maximum column 0 per pair of columns 3 and 4 among those rows, read as a
        // list of strings.
        List<String> folderIds = getSessionFactory().getDaoFactory().getSystemDao()
                .queryList(
                        RowUtils.createSelect(folderRowFilter, DaoCriteria.newBuilder()
                                .setMaxColumns(RowUtils.buildColumns(FolderRow.class, 0))
                                .setFilterColumns(RowUtils.buildColumns(FolderRow.class, 7))
                                .setGroupColumns(RowUtils.buildColumns(FolderRow.class, 3, 4))
                                .setOrderColumns(RowUtils.buildColumns(FolderRow.class))
                                .build()
                        ), RowUtils.mapSqlParameters(folderRowFilter), String.class);

        // Returns early without calling getRows when no ids were found.
        if (folderIds.isEmpty()) {
            return Collections.emptyList();
        }

        // A fresh row filters column 0 by the collected ids, and daoCriteria is applied by
        // getRows.
        FolderRow folderRow = new FolderRow();
        folderRow.setColumnValue(0, folderIds);
        return getRows(folderRow, daoCriteria);
    }
}
