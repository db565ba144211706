/*
 * Picks the session's DetailedInfo counters for a folder type and persists one mapped message.
 * Both switches send CONTACT and CONTACT_GROUP to the same counters and throw unsupported for any
 * type they do not list. persistMessageData saves the message row and blob, then its body and
 * recipient rows, then each attachment as a blob plus a row. It returns the sum of the sizes the
 * file DAO reports.
 */
package com.company.office365.outlook.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.DetailedInfo;
import com.company.core.process.RowSaverProcess;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;

public class MessageProcessHelper {
    private MessageProcessHelper()
    {

    }

    public static DetailedInfo getDetailedInfoItems( OutlookSessionFactory<?, ?> ctx, FolderType folderType )
    {
        switch ( folderType )
        {
            case MAIL:
                return ctx.getDetailedMessages();
            case CALENDAR:
                return ctx.getDetailedCalendars();
            case CONTACT:
            case CONTACT_GROUP:
                return ctx.getDetailedContacts();
            case IN_PLACE:
                return ctx.getDetailedInPlaceItems();
            case IN_PLACE_HOLD:
                return ctx.getDetailedInPlaceHoldItems();
            case PUBLIC_FOLDER:
                return ctx.getDetailedPublicFolderItems();
            case LITIGATION_HOLD:
                return ctx.getDetailedLitigationHoldItems();
            default:
                throw CommonException.unsupported( folderType );
        }
    }

    public static DetailedInfo getDetailedInfoAttachments( OutlookSessionFactory<?, ?> ctx, FolderType folderType )
    {
        switch ( folderType )
        {
            case MAIL:
                return ctx.getDetailedMessageAttachments();
            case CALENDAR:
                return ctx.getDetailedCalendarAttachments();
            case CONTACT:
            case CONTACT_GROUP:
                return ctx.getDetailedContactAttachments();
            case IN_PLACE:
                return ctx.getDetailedInPlaceAttachments();
            case IN_PLACE_HOLD:
                return ctx.getDetailedInPlaceHoldAttachments();
            case PUBLIC_FOLDER:
                return ctx.getDetailedPublicFolderAttachments();
            case LITIGATION_HOLD:
                return ctx.getDetailedLitigationHoldAttachments();
            default:
                throw CommonException.unsupported( folderType );
        }
    }

    public static long persistMessageData(
            OutlookSessionFactory<?, ?> ctx, PointRow pointRow, FolderType folderType,
            MessageWrapper messageWrapper, List<Attachment<?>> attachments )
    {
        // Adds up the sizes returned by each getFileDao().save call: the message blob first, then
        // every attachment.
        long processedSize = 0L;

        ctx.log( "store blob (MIME)", messageWrapper.getItem() );
        ctx.getDaoFactory().getMessageDao().save( messageWrapper.getItem() );
        processedSize += ctx.getDaoFactory().getFileDao().save( messageWrapper.getBlob(), pointRow,
                messageWrapper.getItem(), BlobPrefix.OFFICE365_MAIL );
        // The wrapper's size is set to the stored size of the message blob alone, before any
        // attachment sizes are added.
        messageWrapper.setSize( processedSize );

        // Body and recipient rows go through the RowSaverProcess bean, which is looked up again
        // for each row.
        messageWrapper.getBodyRows().forEach(
                row -> ApplicationContextProvider.getBean( RowSaverProcess.class ).handle( Pair.of( ctx, row ) ) );
        messageWrapper.getRecipientRows().forEach(
                row -> ApplicationContextProvider.getBean( RowSaverProcess.class ).handle( Pair.of( ctx, row ) ) );

        // The counter lookup happens only when there are attachments, so a message without
        // attachments never reaches the unsupported-type exception here. The list must not be
        // null.
        if ( !attachments.isEmpty() )
        {
            DetailedInfo detailedInfo = getDetailedInfoAttachments( ctx, folderType );
            // The discovered count rises by the full list size before any save. If a save throws
            // partway, the processed and saved counts stay lower than the discovered count.
            detailedInfo.getDiscoveredCount().addAndGet( attachments.size() );
            for ( Attachment<?> attachment : attachments )
            {
                final MailAttachmentRow attachmentRow = ApplicationContextProvider.getConversionService()
                       .convert( attachment, MailAttachmentRow.class );
                attachmentRow.generateId( ctx );
                // Links the attachment row to the id of the message row saved above.
                attachmentRow.setMessageId( messageWrapper.getItem().getId() );

                byte[] rawContent = attachment.getRawContent();
                // When there are no raw bytes, the attachment object itself is serialized as the
                // blob after its modified time, name, size and id are cleared. Those values
                // survive in attachmentRow, which was converted beforehand.
                if ( Objects.isNull( rawContent ) )
                {
                    attachment.setLastModifiedDateTime( null );
                    attachment.setName( null );
                    attachment.setSize( null );
                    attachment.setId( null );
                }

                try ( InputStream is = Objects.nonNull( rawContent ) ? new ByteArrayInputStream( rawContent ) :
                        new ByteArrayInputStream( ByteUtils.bytes( attachment ) ) )
                {
                    processedSize += ctx.getDaoFactory().getFileDao().save(
                            is, pointRow, attachmentRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT );
                } catch ( IOException ex )
                {
                    throw CommonException.build( ex );
                } finally
                {
                    // The finally block drops the attachment's content even when saving fails, so
                    // the object no longer holds the payload afterwards.
                    attachment.setRawContent( null );
                    attachment.setContentBytes( null );
                }
                // The file id equals the row's own id, matching the row that was passed to the
                // file DAO as the blob's owner.
                attachmentRow.setFileId( attachmentRow.getId() );
                ApplicationContextProvider.getBean( RowSaverProcess.class ).handle( Pair.of( ctx, attachmentRow ) );

                // The processed and saved counts each rise by one only after an attachment's blob
                // and row have both been handed off.
                detailedInfo.getProcessedCount().incrementAndGet();
                detailedInfo.getSavedCount().incrementAndGet();
            }
        }
        return processedSize;
    }
}
