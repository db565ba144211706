/*
 * Calendar gate with no behaviour of its own; everything comes from AbstractOffice365Gate, typed
 * to Calendar items.
 */
package com.company.office365.outlook.gate.impl;

import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.CalendarGate;
import com.company.office365.outlook.gate.model.item.Calendar;

public class CalendarGateImpl extends AbstractOffice365Gate<Calendar> implements CalendarGate {
    public CalendarGateImpl(OutlookSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
