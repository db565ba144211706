/*
 * Spring configuration for the Outlook module: component scanning over
 * com.company.office365.outlook brings in the converters and services, and outlook.properties is
 * loaded into the environment. After construction, init registers blob-cleanup handlers and
 * switches the JVM-wide StAX factories. The exchangeService bean then gives each requester its own
 * EwsService built on the context's SessionFactory.
 */
package com.company.office365.outlook;

import com.company.core.BlobCleanup;
import com.company.core.data.SessionFactory;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.OneNoteResourceRow;
import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.office365.outlook.service.EwsService;
import com.company.product.data.BlobPrefix;

import jakarta.annotation.PostConstruct;

import microsoft.exchange.webservices.data.core.ExchangeService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.Scope;

@Configuration
@ComponentScan(basePackages = {"com.company.office365.outlook"})
@PropertySource(value = "classpath:com/company/office365/outlook/outlook.properties")
public class OutlookConfiguration {

    // Runs once after the configuration bean is built. Each registration pairs a blob prefix plus
    // "content.blob" with the row class owning such blobs; OneNoteRow is registered for two
    // prefixes, and only the mail and event attachment rows get a non-zero third argument.
    @PostConstruct
    private void init() {
        BlobCleanup.registerHandler(BlobPrefix.OFFICE365_CONTACT.getPrefix() + "content.blob", ContactRow.class, 0);
        BlobCleanup.registerHandler(BlobPrefix.OFFICE365_CONTACT_PHOTO.getPrefix() + "content.blob", ContactRow.class, 0);

        BlobCleanup.registerHandler(BlobPrefix.OFFICE365_MAIL.getPrefix() + "content.blob", MessageRow.class, 0);
        BlobCleanup.registerHandler(BlobPrefix.OFFICE365_MAIL_ATTACHMENT.getPrefix() + "content.blob", MailAttachmentRow.class, 9);

        BlobCleanup.registerHandler(BlobPrefix.OFFICE365_EVENT.getPrefix() + "content.blob", CalendarRow.class, 0);
        BlobCleanup.registerHandler(BlobPrefix.OFFICE365_EVENT_ATTACHMENT.getPrefix() + "content.blob", CalendarAttachmentRow.class, 10);

        BlobCleanup.registerHandler(BlobPrefix.OFFICE365_ONE_NOTE.getPrefix() + "content.blob", OneNoteRow.class, 0);
        BlobCleanup.registerHandler(BlobPrefix.OFFICE365_ONE_NOTE_CONTENT.getPrefix() + "content.blob", OneNoteRow.class, 0);
        BlobCleanup.registerHandler(BlobPrefix.OFFICE365_ONE_RESOURCE.getPrefix() + "content.blob", OneNoteResourceRow.class, 0);

        // XMLInputFactory and XMLOutputFactory lookups consult these system properties, so every
        // factory created in this JVM after init runs gets the named classes, not only those used
        // for Exchange calls.
        System.setProperty("javax.xml.stream.XMLInputFactory", "com.company.office365.outlook.util.MsWstxInputFactory");
        System.setProperty("javax.xml.stream.XMLOutputFactory", "com.company.office365.outlook.util.MsWstxOutputFactory");
    }

    // Prototype scope gives each injection point or getBean call a new EwsService, so instances
    // are not shared between callers.
    @Bean
    @Scope("prototype")
    public ExchangeService exchangeService(final SessionFactory<?, ?> sessionFactory) {
        return new EwsService(sessionFactory);
    }

}
