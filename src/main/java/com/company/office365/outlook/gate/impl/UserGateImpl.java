/*
 * Binds the shared AbstractOffice365Gate behaviour to the User item type and exposes it as a
 * UserGate, with nothing beyond the constructor.
 */
package com.company.office365.outlook.gate.impl;

import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.UserGate;
import com.company.office365.outlook.gate.model.item.User;

public class UserGateImpl extends AbstractOffice365Gate<User> implements UserGate {
    public UserGateImpl(OutlookSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
