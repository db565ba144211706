package com.company.core.dao;

import com.company.core.dao.model.PointRow;
import com.company.product.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Recovery points. A backup saves its new point with {@link #save} before it writes rows into it,
 * so the point is in the chain that the row queries walk.
 */
public class PointDao extends AbstractDao<PointRow> {

    public PointDao() {
        // Points are read by generated SQL only.
        super(null);
    }

    public PointRow get(String pointId) {
        PointRow filter = new PointRow();
        filter.setId(pointId);
        return get(filter);
    }

    /**
     * The point and its ancestors, the point first, then its parent, and so on up to the full
     * point that starts the chain. A point not stored (yet) gives just its own id.
     */
    public List<String> getAllParentIds(String pointId) {
        // Example: incremental C on B on full A gives [C, B, A]; the walk stops at A's null
        // parent.
        List<String> ids = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        String id = pointId;
        // The set guards against a parent loop in a damaged repository.
        while (StringUtils.notEmpty(id) && seen.add(id)) {
            ids.add(id);
            PointRow point = get(id);
            // A point id with no stored row ends the walk as a null parent does, and its id stays
            // in the list.
            id = Objects.isNull(point) ? null : point.getParentId();
        }
        return ids;
    }
}
