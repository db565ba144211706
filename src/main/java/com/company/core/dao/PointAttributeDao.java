package com.company.core.dao;

import com.company.core.dao.model.PointAttributeRow;

import java.util.List;

/**
 * Values kept with recovery points (see RepositoryUtil.createLongPointAttribute and
 * createStringPointAttribute).
 */
public class PointAttributeDao extends AbstractDao<PointAttributeRow> {

    public PointAttributeDao() {
        super(null);
    }

    /**
     * Every attribute of the point.
     */
    public List<PointAttributeRow> getAll(String pointId) {
        // The filter row carries only the point id, so the point's attributes of every code come
        // back.
        PointAttributeRow filter = new PointAttributeRow();
        filter.setPointId(pointId);
        return getRows(filter);
    }
}
