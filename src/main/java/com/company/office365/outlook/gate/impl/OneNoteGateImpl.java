/*
 * Exposes AbstractOffice365Gate for OneNote items as a OneNoteGate, overriding fillUpdateHeaders
 * with an empty body so that step adds no headers to update requests.
 */
package com.company.office365.outlook.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.OneNoteGate;
import com.company.office365.outlook.gate.model.item.OneNote;

public class OneNoteGateImpl extends AbstractOffice365Gate<OneNote> implements OneNoteGate {
    public OneNoteGateImpl(OutlookSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    @Override
    protected void fillUpdateHeaders(GateCriteria criteria) {
        // skip it
    }
}
