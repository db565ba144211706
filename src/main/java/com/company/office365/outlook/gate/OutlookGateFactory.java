/*
 * Prototype-scoped Spring factory that hands out the Outlook, OneNote, user and license gates for
 * one session. Setting the session factory stores it and installs a Microsoft Graph OAuth2 gate
 * built from it. EntryOutlook.createSessionFactory calls that setter right after fetching this
 * factory. Each getter passes a concrete implementation class to the inherited getInstance and
 * returns the result as its interface.
 */
package com.company.office365.outlook.gate;

import com.company.core.data.SessionFactory;
import com.company.core.gate.GateFactory;
import com.company.core.gate.model.TokenInfo;
import com.company.office365.outlook.gate.impl.AttachmentGateImpl;
import com.company.office365.outlook.gate.impl.CalendarGateImpl;
import com.company.office365.outlook.gate.impl.ContactGateImpl;
import com.company.office365.outlook.gate.impl.FolderGateImpl;
import com.company.office365.outlook.gate.impl.ImmutableIdGateImpl;
import com.company.office365.outlook.gate.impl.MSGraphOAuth2GateImpl;
import com.company.office365.outlook.gate.impl.MessageGateImpl;
import com.company.office365.outlook.gate.impl.OneNoteGateImpl;
import com.company.office365.outlook.gate.impl.OneNoteResourceGateImpl;
import com.company.office365.outlook.gate.impl.UserGateImpl;
import com.company.office365.outlook.gate.impl.UserLicenseDetailGateImpl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every container lookup a new factory, so the session factory and OAuth2
 * gate set on one instance are not shared with another.
 */
@Component
@Scope("prototype")
public class OutlookGateFactory extends GateFactory<com.company.core.data.SessionFactory<?, ?>, TokenInfo> {

    /**
     * The parent setter runs first so the session factory is stored, and then the OAuth2 gate is
     * replaced with one built from the same session factory; each call creates a new OAuth2 gate.
     */
    @Override
    public void setSessionFactory(SessionFactory<?, ?> sessionFactory) {
        super.setSessionFactory(sessionFactory);
        super.setOAuth2Gate(new MSGraphOAuth2GateImpl(sessionFactory));
    }

    /**
     * All getters delegate to the inherited getInstance, so whether repeated calls return the same
     * gate depends on that parent method.
     */
    public UserGate getUserGate() {
        return getInstance(UserGateImpl.class);
    }

    public FolderGate getFolderGate() {
        return getInstance(FolderGateImpl.class);
    }

    public MessageGate getMessageGate() {
        return getInstance(MessageGateImpl.class);
    }

    public ContactGate getContactGate() {
        return getInstance(ContactGateImpl.class);
    }

    public CalendarGate getCalendarGate() {
        return getInstance(CalendarGateImpl.class);
    }

    public ImmutableIdGate getImmutableIdGate() {
        return getInstance(ImmutableIdGateImpl.class);
    }

    public AttachmentGate getAttachmentGate() {
        return getInstance(AttachmentGateImpl.class);
    }

    public OneNoteGate getOneNoteGate() {
        return getInstance(OneNoteGateImpl.class);
    }

    public OneNoteResourceGate getOneNoteResourceGate() {
        return getInstance(OneNoteResourceGateImpl.class);
    }

    public UserLicenseDetailGate getUserLicenseDetailGate() {
        return getInstance(UserLicenseDetailGateImpl.class);
    }
}
