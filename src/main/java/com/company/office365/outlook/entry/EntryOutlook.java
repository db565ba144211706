/*
 * Serves the user and other mailbox entry types by supplying one handler per operation and wiring
 * a session factory for each request. createSessionFactory links the session factory and the gate
 * factory both ways, then adds the DAO factory. The gate factory's setSessionFactory also builds
 * its OAuth2 gate from that session factory, so both sides are ready before the result is
 * returned.
 */
package com.company.office365.outlook.entry;

import com.company.core.entry.AbstractEntry;
import com.company.core.entry.EntryService;
import com.company.core.handler.Handler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.handler.CopyHandler;
import com.company.office365.outlook.handler.DeleteBackupV2Handler;
import com.company.office365.outlook.handler.DetailInfoHandler;
import com.company.office365.outlook.handler.ExportObjectHandler;
import com.company.office365.outlook.handler.ListHandler;
import com.company.office365.outlook.handler.OpenHandler;
import com.company.office365.outlook.handler.SearchHandler;
import com.company.office365.outlook.handler.backup.CommonBackupHandler;
import com.company.office365.outlook.handler.recovery.CommonRecoveryHandler;
import com.company.util.resources.SharedResourcesProducer;
import com.company.controller.remote.protocol.JavaProtocolExtender;
import com.company.controller.remote.protocol.PrimaryProtocol;

/**
 * The two mailbox entry types listed here are the ones this class is registered to serve.
 */
@EntryService({
        JavaProtocolExtender.EntryType.USER_MAILBOX,
        JavaProtocolExtender.EntryType.OTHER_MAILBOX})
public class EntryOutlook extends AbstractEntry<OutlookSessionFactory<?, ?>> {

    // Each handler getter builds a new handler on every call, so no handler state is kept between
    // calls to a getter.
    protected Handler<?, OutlookSessionFactory<?, ?>> getDeleteBackupHandler() {
        return new DeleteBackupV2Handler<>();
    }

    protected Handler<?, OutlookSessionFactory<?, ?>> getBackupHandler() {
        return new CommonBackupHandler();
    }

    protected Handler<?, OutlookSessionFactory<?, ?>> getCopyHandler() {
        return new CopyHandler();
    }

    protected Handler<?, OutlookSessionFactory<?, ?>> getOpenHandler() {
        return new OpenHandler();
    }

    protected Handler<?, OutlookSessionFactory<?, ?>> getListHandler() {
        return new ListHandler();
    }

    protected Handler<?, OutlookSessionFactory<?, ?>> getDetailedInfoHandler() {
        return new DetailInfoHandler();
    }

    protected Handler<?, OutlookSessionFactory<?, ?>> getDownloadHandler() {
        return new ExportObjectHandler();
    }

    protected Handler<?, OutlookSessionFactory<?, ?>> getRecoveryHandler() {
        return new CommonRecoveryHandler();
    }

    protected Handler<?, OutlookSessionFactory<?, ?>> getSearchHandler() {
        return new SearchHandler();
    }

    // The concrete factory is typed with the Outlook DAO and gate factories so that their setters
    // apply, and it is returned under the wildcard type the base class expects.
    @Override
    public OutlookSessionFactory<?, ?> createSessionFactory(PrimaryProtocol.Request request,
            SharedResourcesProducer<PrimaryProtocol.Status> resources) {
        OutlookSessionFactory<OutlookDaoFactory, OutlookGateFactory> sessionFactory =
                new OutlookSessionFactory<>(request, resources);
        OutlookGateFactory gateFactory = getBean(OutlookGateFactory.class);
        // This must come before the session factory takes the gate factory, since this setter
        // stores the back-reference and creates the OAuth2 gate from it.
        gateFactory.setSessionFactory(sessionFactory);
        sessionFactory.setGateFactory(gateFactory);
        // The DAO factory is fetched from the container in the same way as the gate factory, but
        // it gets no back-reference here.
        sessionFactory.setDaoFactory(getBean(OutlookDaoFactory.class));
        return sessionFactory;
    }
}
