package com.company.core.dao;

import com.company.core.dao.model.ObjectRow;

/**
 * Backed-up objects (mailboxes), the owners of recovery points.
 */
public class ObjectDao extends AbstractDao<ObjectRow> {

    public ObjectDao() {
        super(null);
    }

    /**
     * The filter row carries only the id, so the lookup is by id alone.
     */
    public ObjectRow get(String objectId) {
        ObjectRow filter = new ObjectRow();
        filter.setId(objectId);
        return get(filter);
    }
}
