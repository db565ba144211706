/*
 * Holds a downloaded Graph message together with its mapped wrapper, its attachments and the
 * target mailbox id. An approximate in-memory weight is computed once, in the constructor. The
 * attachment list and the wrapper are stored by reference.
 */
package com.company.office365.outlook.util;

import com.company.office365.outlook.dao.model.MailBodyRow;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.Message;

import java.util.List;

import static com.company.product.util.CommonUtils.valueOrDefault;
import static com.company.product.util.CommonUtils.valueOrEmpty;

public class DownloadedMessageData {
    private final String targetMailboxId;

    private final Message rawMessage;

    /**
     * Message data which was prepared after mapping
     */
    private final MessageWrapper messageWrapper;

    /**
     * Attachment data which was loaded during message downloading
     */
    private final List<Attachment<?>> attachments;

    /**
     * Message and attachment resident size
     */
    private final long weight;

    public DownloadedMessageData(
            String targetMailboxId, Message rawMessage, MessageWrapper messageWrapper, List<Attachment<?>> attachments )
    {
        this.targetMailboxId = targetMailboxId;
        this.rawMessage = rawMessage;
        this.messageWrapper = messageWrapper;
        this.attachments = attachments;
        // The weight is fixed at construction, so later changes to the wrapper's blob, body rows
        // or attachment list do not update it.
        this.weight = computeWeight( messageWrapper, attachments );
    }

    public String getTargetMailboxId()
    {
        return targetMailboxId;
    }

    public Message getRawMessage()
    {
        return rawMessage;
    }

    public MessageWrapper getMessageWrapper()
    {
        return messageWrapper;
    }

    public List<Attachment<?>> getAttachments()
    {
        return attachments;
    }

    public long getWeight()
    {
        return weight;
    }

    /**
     * Adds the blob's byte length, the character length of each body, and for each attachment
     * either its content string length or its declared size. For example, a 1000-byte blob, one
     * 200-character body and one attachment with no content and size 5000 give 6200. A null
     * wrapper contributes 0.
     */
    private static long computeWeight( MessageWrapper messageWrapper, List<Attachment<?>> attachments )
    {
        long bytes = 0;
        if ( messageWrapper != null )
        {
            byte[] blob = messageWrapper.getBlob();
            bytes += blob != null ? blob.length : 0L;
            for ( MailBodyRow bodyRow : valueOrEmpty( messageWrapper.getBodyRows() ) )
                bytes += bodyRow.getBody() != null ? bodyRow.getBody().length() : 0L;
        }

        for ( Attachment<?> attachment : valueOrEmpty( attachments ) )
        {
            String contentBytes = attachment.getContentBytes();
            // Uses the content string's length when the content is present; otherwise it falls
            // back to the declared size, and a null size counts as 0.
            bytes += ( contentBytes != null ? contentBytes.length() :
                    valueOrDefault( attachment.getSize(), 0L ) );
        }
        return bytes;
    }
}
