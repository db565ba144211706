/*
 * Reads user rows and finds the users linked to a point or any of its parents. getRecursiveFull
 * gets the parent IDs from the point DAO and filters column 11 by them. It takes the max user ID
 * within each column-10 group, then loads those users with the caller's criteria.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.model.PointRow;
import com.company.office365.outlook.dao.UserDao;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class UserDaoImpl extends AbstractDao<UserRow> implements UserDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/user/%s";

    public UserDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public List<UserRow> getRecursiveFull(PointRow pointRow, DaoCriteria daoCriteria) {
        UserRow userFilter = new UserRow();
        userFilter.setColumnValue(11, getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        // Only one ID per column-10 group survives, so several matching rows that share a
        // column-10 value yield a single user, the one with the highest ID.
        List<String> userIds = getSessionFactory().getDaoFactory().getSystemDao().queryList(RowUtils.createSelect(userFilter, DaoCriteria.newBuilder()
                        .setMaxColumns(RowUtils.buildColumns(UserRow.class, UserRow.ID_INDEX))
                        .setFilterColumns(RowUtils.buildColumns(UserRow.class, 11))
                        .setGroupColumns(RowUtils.buildColumns(UserRow.class, 10))
                        .setOrderColumns(RowUtils.buildColumns(UserRow.class))),
                RowUtils.mapSqlParameters(userFilter), String.class);
        // No IDs means an empty result without a second query.
        if (userIds.isEmpty()) {
            return Collections.emptyList();
        }
        UserRow userRow = new UserRow();
        userRow.setColumnValue(UserRow.ID_INDEX, userIds);
        return getRows(userRow, daoCriteria);
    }

}
