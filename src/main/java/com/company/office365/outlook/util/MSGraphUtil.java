/*
 * Uploads a message body's text as a file attachment through a Graph upload session. The session
 * is created on {path}/attachments/createUploadSession with the name content.html or content.txt
 * and the size of the body's UTF-8 bytes. The bytes are then sent to the returned upload URL in
 * chunks of OutlookUtil.ATTACHMENT_UPLOAD_CHUNK_SIZE. Each chunk's offset comes from the
 * confirmation of the previous upload, and IO errors are rethrown as CommonException.
 */
package com.company.office365.outlook.util;

import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Body;
import com.company.office365.outlook.gate.model.item.BodyType;
import com.company.office365.outlook.gate.model.item.LargeAttachmentItem;
import com.company.office365.outlook.gate.model.item.LargeAttachmentRequest;
import com.company.office365.outlook.gate.model.item.UploadSessionResponse;
import com.company.product.exception.CommonException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import static com.company.office365.util.Office365Util.createCriteriaBeta;
import static com.company.product.util.Constants.MILLIS_IN_MINUTE;
import static java.lang.String.join;
import static java.util.Arrays.copyOf;

public class MSGraphUtil {
    private MSGraphUtil()
    {
    }

    public static void recoverBodyContentAsAttachment( OutlookSessionFactory<?, ?> ctx, String path, Body body )
    {
        // The caller passes the item path; for example, users/u1/messages/m1 becomes
        // users/u1/messages/m1/attachments/createUploadSession.
        path = join( "/", path, "attachments", "createUploadSession" );
        String attachmentName = getContentFileName( body.getContentType() );

        // getBytes() encodes as UTF-8, so the uploaded size can differ from the
        // string length.
        try ( InputStream is = new ByteArrayInputStream( body.getContent().getBytes( StandardCharsets.UTF_8 ) ) )
        {
            LargeAttachmentItem item = new LargeAttachmentItem();
            item.setName( attachmentName );
            // Before any read, available() on a ByteArrayInputStream returns the full byte length.
            // That length is the size declared for the session and sent with every chunk.
            item.setSize( is.available() );
            item.setType( "file" );

            GateCriteria criteria = createCriteriaBeta( path ).setBody( new LargeAttachmentRequest( item ), BodyFormat.OBJECT )
                    .setReadTimeout( ( int ) MILLIS_IN_MINUTE );
            UploadSessionResponse response = ctx.getGateFactory().getAttachmentGate().largeUpload( criteria );
            String uploadUrl = response.getUploadUrl();

            long offset = 0L;
            byte[] buffer = new byte[ OutlookUtil.ATTACHMENT_UPLOAD_CHUNK_SIZE ];
            int read;
            while ( ( read = is.read( buffer ) ) != -1 )
            {
                // copyOf trims the buffer to the bytes actually read, so a short final chunk is
                // not padded. For example, 10 bytes with a chunk size of 4 go out as 4, 4 and 2
                // bytes.
                long nextOffset = ctx.getGateFactory().getAttachmentGate()
                        .uploadContent( uploadUrl, offset, copyOf( buffer, read ), item.getSize(), attachmentName );
                // The next offset is whatever OutlookUtil.confirmChunkUploaded returns for the
                // server's reply, not a locally summed count.
                offset = OutlookUtil.confirmChunkUploaded( nextOffset );
            }
        } catch ( IOException ex )
        {
            throw CommonException.build( ex );
        }
    }

    private static String getContentFileName( BodyType bodyType )
    {
        // Any type other than HTML, including null, gets a .txt name.
        return "content." + ( Objects.equals( bodyType, BodyType.HTML ) ? "html" : "txt" );
    }
}
