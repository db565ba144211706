/*
 * Turns a Graph contact item into a ContactRow and a serialized blob for backup. wrap first makes
 * sure the contact carries its single-value extended properties: it takes them from the session
 * cache, then from the item itself, and only if both give nothing does it fetch them with a
 * separate request scoped to the user's contact folder. It then drops email entries that have no
 * address, converts the contact into a row, fills in the row's id, point, status, folder and
 * checksum, and strips server identifiers before serializing the blob. basePath and the EWS
 * Contact field are plain holders that wrap does not use.
 */
package com.company.office365.outlook.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.MeasureType;
import com.company.core.data.Statistic;
import com.company.core.data.StatisticGroup;
import com.company.core.util.AbstractWrapper;
import com.company.core.util.GraphMailboxThrottle;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.handler.backup.ContactBackupHandler;
import com.company.product.exception.CommonException;
import com.company.product.util.ByteUtils;
import com.company.product.util.CommonUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import microsoft.exchange.webservices.data.core.service.item.Contact;

import org.springframework.util.CollectionUtils;

import static com.company.core.ManagementStatistic.createStatistic;
import static com.company.core.ManagementStatistic.updateStatistic;
import static com.company.office365.util.Office365Util.createCriteriaV1;
import static com.company.product.util.CommonUtils.valueOrDefault;
import static com.company.product.util.DatetimeUtils.nowMillis;
import static java.lang.String.format;
import static java.lang.String.join;

public class ContactWrapper extends AbstractWrapper<ContactRow> {
    private String basePath;
    private Contact contact;

    public String getBasePath()
    {
        return basePath;
    }

    public void setBasePath( String basePath )
    {
        this.basePath = basePath;
    }

    public Contact getContact()
    {
        return contact;
    }

    public void setContact( Contact contact )
    {
        this.contact = contact;
    }

    public static ContactWrapper wrap(
            OutlookSessionFactory<?, ?> ctx, PointRow pointRow, String folderId,
            com.company.office365.outlook.gate.model.item.Contact contact )
    {
        ctx.isAborted();

        // Extended properties are loaded separately only when neither cached nor already present
        List<ExtendedProperty> extendedProperties = CommonUtils.valueOrDefault(ctx
                .pullCachedValue( contact.getId() ), contact::getSingleValueExtendedProperties );

        // The fallback fetch runs when the chosen list is null or empty, so a cached empty list
        // does not prevent a request.
        if ( CollectionUtils.isEmpty( extendedProperties ) )
        {
            long start = nowMillis();
            try
            {
                // Any exception thrown in this block is logged and swallowed below, including one
                // caused by a missing user or folder row, and the list then stays empty.
                UserRow userRow = ctx.peekCachedValue( UserRow.class );
                FolderRow folderRow = ctx.getDaoFactory().getFolderDao().get( folderId );
                // Contacts in CONTACT_GROUP folders get no extra request and end up with an empty
                // list.
                if ( !Objects.equals( folderRow.getType(), FolderType.CONTACT_GROUP ) )
                {
                    // The request path is users/{user externalId}/contactFolders/{folder
                    // externalId}/contacts/{contact id}. It selects only id and expands what
                    // OutlookUtil.expandAdditionalContactInfo returns, so the reply carries little
                    // beyond the extended properties. The mailbox key ties the call to the
                    // per-mailbox throttle for that user.
                    com.company.office365.outlook.gate.model.item.Contact tempContact = ctx.getGateFactory().getContactGate()
                            .get( createCriteriaV1(
                                    join( "/", "users", userRow.getExternalId(), "contactFolders",
                                            folderRow.getExternalId(), "contacts", contact.getId() ) )
                                    .setParam( "$expand", OutlookUtil.expandAdditionalContactInfo() )
                                    .setParam( "$select", "id" )
                                    .setMailboxKey( GraphMailboxThrottle.keyFor( 
                                            ctx, userRow.getExternalId() ) ) );
                    extendedProperties = tempContact.getSingleValueExtendedProperties();
                }
            } catch ( Exception ex )
            {
                CommonException.ignore( ex );
                ctx.warn( "Failed to load contact size \"{}\" \"{}\". {}",
                        contact.getDisplayName(), contact.getId(), ex.getMessage() );
            } finally
            {
                // These steps sit in finally so the timing is recorded after a success, a failure,
                // or a skipped group folder alike.
                Statistic statistic = createStatistic( "LoadContactExternalInfo", StatisticGroup.REST );
                updateStatistic( statistic, nowMillis() - start, format( "Contact %s", contact.getId() ) );
                ctx.measure( MeasureType.MG_CONTACT_EXT_PROPS ).calcInteractionTime( start );
            }
        } else
            ctx.measure( MeasureType.MG_CONTACT_EXT_PROPS_SKIPPED ).calcInteractionTime( nowMillis() );
        // A null list is replaced with an empty one, so the converter and the serialized blob
        // always see a list.
        contact.setSingleValueExtendedProperties( valueOrDefault( extendedProperties, Collections::emptyList ) );
        if ( !CollectionUtils.isEmpty( contact.getEmailAddresses() ) )
            contact.getEmailAddresses().removeIf(
                    email -> email == null || StringUtils.isEmpty( email.getAddress() ) );

        // Conversion must come before cleanContactAndGetBytes, which nulls the id, change key and
        // parent folder id on this same object; this way the row is built while those identifiers
        // are still set.
        final ContactRow contactRow = ApplicationContextProvider.getConversionService()
                .convert( contact, ContactRow.class );
        contactRow.generateId( ctx );
        contactRow.setPointId( pointRow.getId() );
        contactRow.setStatus( Status.ACTIVE );
        contactRow.setFolderId( folderId );
        // The checksum is computed last, over the columns listed in CONTACT_CHECKSUM_INDEXES. A
        // field set after this line would not be reflected in it.
        contactRow.setChecksum( RowUtils.checksum( contactRow, ContactBackupHandler.CONTACT_CHECKSUM_INDEXES ) );

        ContactWrapper contactWrapper = new ContactWrapper();
        contactWrapper.setItem( contactRow );

        byte[] blob = cleanContactAndGetBytes( contact );
        contactWrapper.setBlob( blob );

        return contactWrapper;
    }

    // Drops server-side identifiers before serializing the contact
    private static byte[] cleanContactAndGetBytes( com.company.office365.outlook.gate.model.item.Contact contact )
    {
        // This mutates the caller's contact in place, so the caller's object has no id after wrap
        // returns.
        contact.setId( null );
        contact.setChangeKey( null );
        contact.setParentFolderId( null );
        return ByteUtils.bytes( contact );
    }
}
