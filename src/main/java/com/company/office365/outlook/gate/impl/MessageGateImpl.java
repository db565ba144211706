/*
 * Binds the shared AbstractOffice365Gate behaviour to the Message item type and exposes it as a
 * MessageGate, adding nothing beyond the constructor.
 */
package com.company.office365.outlook.gate.impl;

import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.MessageGate;
import com.company.office365.outlook.gate.model.item.Message;

public class MessageGateImpl extends AbstractOffice365Gate<Message> implements MessageGate {
    public MessageGateImpl(OutlookSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
