/*
 * Binds the shared AbstractOffice365Gate behaviour to the LicenseDetail item type and exposes it
 * as a UserLicenseDetailGate, adding only the constructor.
 */
package com.company.office365.outlook.gate.impl;

import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.UserLicenseDetailGate;
import com.company.office365.outlook.gate.model.item.LicenseDetail;

public class UserLicenseDetailGateImpl extends AbstractOffice365Gate<LicenseDetail> implements UserLicenseDetailGate {
    public UserLicenseDetailGateImpl(OutlookSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
