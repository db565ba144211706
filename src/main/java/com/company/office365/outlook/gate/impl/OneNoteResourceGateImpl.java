/*
 * Exposes AbstractOffice365Gate as a OneNoteResourceGate, typed with the generic BaseResponse
 * instead of a specific item model.
 */
package com.company.office365.outlook.gate.impl;

import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.OneNoteResourceGate;
import com.company.office365.outlook.gate.model.item.BaseResponse;

public class OneNoteResourceGateImpl extends AbstractOffice365Gate<BaseResponse> implements OneNoteResourceGate {
    public OneNoteResourceGateImpl(OutlookSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
