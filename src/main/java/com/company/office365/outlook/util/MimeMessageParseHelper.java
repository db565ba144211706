package com.company.office365.outlook.util;

import com.company.core.data.GateCriteria;
import com.company.core.data.MeasureType;
import com.company.core.util.GraphMailboxThrottle;
import com.company.core.util.RestUtil;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.Body;
import com.company.office365.outlook.gate.model.item.BodyType;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.Flag;
import com.company.office365.outlook.gate.model.item.FlagStatus;
import com.company.office365.outlook.gate.model.item.Importance;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.gate.model.item.MessageHeader;
import com.company.office365.outlook.gate.model.item.ReferenceAttachmentPermission;
import com.company.office365.outlook.gate.model.item.ReferenceAttachmentProvider;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.controller.data.ExtendedInfo;

import jakarta.mail.BodyPart;
import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Parses a downloaded {@code $value} MIME (RFC822) message stream into a Graph {@link Message} plus a flat list of
 * {@link Attachment} models. Attachments are returned un-linked, each carrying its content bytes.
 */
public class MimeMessageParseHelper {

    /** Id prefix for attachments produced from MIME parts. */
    private static final String MIME_ATT_ID_PREFIX = "mimeValue:";
    private static final Session DUMMY_MAIL_SESSION = Session.getInstance(new Properties());
    /** Safety cap on nested multipart recursion depth (guards malformed input). */
    private static final int MAX_MIME_NESTING_DEPTH = 100;

    private MimeMessageParseHelper() {}

    /**
     * Parses a freshly-downloaded MIME stream into a Graph {@link Message} plus a flat {@link Attachment} list.
     * A content-less parse result (no message fields and no attachments) is skipped. For hold items a warning is logged
     * when the parsed headers lack identity fields (from/sender, to/cc); the parsed result is returned unchanged.
     *
     * @return the parsed pair, or {@code null} when the MIME stream carries no real message content
     */
    public static Pair<Message, List<Attachment<?>>> parseDownloadedMime(OutlookSessionFactory<?, ?> of, FolderRow fromFolderRow,
                                                                         Message parserItem, boolean hold, byte[] arr) {
        long startMs = DatetimeUtils.nowMillis();
        // The parse is timed on its own. Its result can still be dropped below when it turns out
        // to be content-less.
        Pair<Message, List<Attachment<?>>> msgPair = parseMime(of, parserItem, arr);
        of.measure(MeasureType.MG_MESSAGE_PARSE_MIME).calcInteractionTime(startMs);
        // a MIME stream with no real message content is not stored as an ordinary item
        if (Objects.nonNull(msgPair) && isContentlessMessage(msgPair.getLeft()) && msgPair.getRight().isEmpty()) {
            of.info("Skip content-less MIME item (not a real message), message ID: {}, folder: \"{}\"", parserItem.getId(),
                    OutlookUtil.getFullFolderPath(of, fromFolderRow));
            return null;
        }
        // The identity check is only a log and runs just for hold items that were kept. The
        // returned pair is never changed.
        if (hold && Objects.nonNull(msgPair)) {
            logMissingIdentityFieldsForHoldItem(of, fromFolderRow, parserItem, msgPair.getLeft());
        }
        return msgPair;
    }

    /**
     * Logs a warning for a parsed hold item missing the identity fields (from/sender, to/cc). Never modifies the message.
     */
    private static void logMissingIdentityFieldsForHoldItem(OutlookSessionFactory<?, ?> of, FolderRow fromFolderRow,
                                                            Message parserItem, Message msg) {
        // From counts as missing only when both From and Sender lack an address. A Contact object
        // whose address is empty still counts as missing.
        boolean missingFrom = isBlankContact(msg.getFrom()) && isBlankContact(msg.getSender());
        boolean missingRecipients = isEmpty(msg.getToRecipients()) && isEmpty(msg.getCcRecipients());
        if (missingFrom || missingRecipients) {
            of.warn("NJM-189489: hold item parsed from MIME with missing identity fields (noFrom={}, noRecipients={}), message ID: {}, "
                            + "folder: \"{}\"", missingFrom, missingRecipients, parserItem.getId(), OutlookUtil.getFullFolderPath(of, fromFolderRow));
        }
    }

    private static boolean isBlankContact(Contact contact) {
        return Objects.isNull(contact) || Objects.isNull(contact.getEmailAddress()) || StringUtils.isEmpty(contact.getEmailAddress().getAddress());
    }

    /**
     * True when a parsed MIME message carries no real message content -- sender, recipients, subject, body, dates and
     * internet message id are all empty.
     */
    private static boolean isContentlessMessage(Message msg) {
        // A null message counts as content-less.
        if (Objects.isNull(msg)) {
            return true;
        }
        // This check uses plain null on From and Sender, unlike isBlankContact. A contact whose
        // address is empty therefore still counts as a sender.
        boolean noSender = Objects.isNull(msg.getFrom()) && Objects.isNull(msg.getSender());
        boolean noRecipients = isEmpty(msg.getToRecipients()) && isEmpty(msg.getCcRecipients()) && isEmpty(msg.getBccRecipients());
        boolean noSubject = StringUtils.isEmpty(msg.getSubject());
        boolean noBody = Objects.isNull(msg.getBody()) || StringUtils.isEmpty(msg.getBody().getContent());
        boolean noDates = Objects.isNull(msg.getSentDateTime()) && Objects.isNull(msg.getReceivedDateTime());
        boolean noId = StringUtils.isEmpty(msg.getInternetMessageId());
        return noSender && noRecipients && noSubject && noBody && noDates && noId;
    }

    private static boolean isEmpty(List<?> list) {
        return Objects.isNull(list) || list.isEmpty();
    }

    /**
     * Parses a raw MIME byte array into a Graph {@link Message} plus attachments. A fresh empty {@link Message} is used as
     * the source item, so all fields come from the MIME headers and body.
     */
    public static Pair<Message, List<Attachment<?>>> parseMimeBytes(OutlookSessionFactory<?, ?> of, byte[] mime) {
        return parseMime(of, new Message(), mime);
    }

    /**
     * Downloads one message's {@code $value} MIME stream into a byte array without parsing it. HTTP 500 responses are
     * retried; any other non-200 response is logged and yields {@code null} instead of an exception.
     *
     * @return the raw RFC822 bytes, or {@code null} when the download fails
     */
    public static byte[] downloadMimeRfc822(OutlookSessionFactory<?, ?> of, String targetMailboxId, FolderRow fromFolderRow,
                                            Message parserItem, boolean hold) {
        // Hold items are addressed through their folder. Other items are addressed directly under
        // the mailbox's messages.
        final String path = hold
                ? String.join("/", "users", targetMailboxId, "mailFolders", fromFolderRow.getExternalId(), "messages", parserItem.getId())
                : String.join("/", "users", targetMailboxId, "messages", parserItem.getId());

        // The connect timeout uses the attempt-2 value from RestUtil. The read timeout is one
        // minute for the whole stream.
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", path, "$value")).setHeader("Accept", "*/*")
                .setConnectTimeout(RestUtil.getTimeoutByAttempt(2)).setReadTimeout((int) Constants.MILLIS_IN_MINUTE);

        GraphMailboxThrottle.Key throttleKey = GraphMailboxThrottle.keyFor(of, targetMailboxId);
        long startMs = DatetimeUtils.nowMillis();
        // Acquire sits outside the try: if it throws, release is never called for a slot that was
        // never taken.
        GraphMailboxThrottle.acquire(of, throttleKey);
        try {
            ResponseEntity<InputStream> res = null;
            // Up to 5 attempts, and only an HTTP 500 is retried. Any other status, 200 included,
            // leaves the loop at once, so res is never null after it.
            for (int attempt = 1; attempt <= 5; attempt++) {
                res = ((OutlookGateFactory) of.getGateFactory()).getMessageGate().get(criteria, new ParameterizedTypeReference<InputStream>() {});
                if (!Objects.equals(res.getStatusCode(), HttpStatus.INTERNAL_SERVER_ERROR)) {
                    break;
                }
                // A 500 body is closed before the next attempt so that each retry does not leave
                // an open stream behind.
                closeQuietly(res.getBody());
                // There is no sleep after the fifth attempt: the final 500 response drops through
                // to the non-200 handling below.
                if (attempt < 5) {
                    of.info("MIME download 500 for message ID={}, attempt {}/{}", parserItem.getId(), attempt, 5);
                    int millis = RestUtil.getTimeoutByAttempt(attempt);
                    of.info("Sleep on: {}", ConverterUtils.formatTime(millis));
                    final long sleepStartMs = DatetimeUtils.nowMillis();
                    ThreadUtils.sleep(millis);
                    of.measure(MeasureType.MG_MESSAGE_MIME_RETRY_500).calcInteractionTime(sleepStartMs);
                }
            }

            // Only a 200 with a body is read. Any other outcome returns null, except an
            // IOException during the read, which is rethrown.
            if (Objects.equals(res.getStatusCode(), HttpStatus.OK) && !Objects.isNull(res.getBody())) {
                try (InputStream in = res.getBody()) {
                    return in.readAllBytes();
                } catch (IOException e) {
                    throw CommonException.build(e);
                }
            }
            // On the error paths the body has not been consumed, so it is closed here before the
            // response is logged.
            closeQuietly(res.getBody());
            // absorb throttle/5xx -- do not fail the caller
            if (Objects.equals(res.getStatusCode(), HttpStatus.TOO_MANY_REQUESTS) || Objects.equals(res.getStatusCode(), HttpStatus.SERVICE_UNAVAILABLE)) {
                of.measure(MeasureType.MG_MESSAGE_MIME_THROTTLED).calcInteractionTime(DatetimeUtils.nowMillis());
            }
            String logStrShort = String.format("Skip message (ID=%s) with error: %s.", parserItem.getId(), res);
            // For hold items a 404 is logged only and raises no error390 warning. Every other
            // failure status adds the warning and then returns null.
            if (hold && Objects.equals(res.getStatusCode(), HttpStatus.NOT_FOUND)) {
                of.info(logStrShort);
                return null;
            }
            of.addWarning(NotificationService.ID.error390,
                    new ExtendedInfo().setLocation(OutlookUtil.getFullFolderPath(of, fromFolderRow)).setInternalId(fromFolderRow.getExternalId())
                            .setDateTime(DateTime.now()).setSourceObject(CommonUtils.valueOrDefault(parserItem.getSubject(), parserItem.getId()))
                            .setSystemErrorCode(NotificationService.ID.error390.name()).setErrorDescription(logStrShort));
            of.info(logStrShort);
            return null;
        } finally {
            // Release sits in finally and pairs with the acquire made before the try, so the
            // mailbox slot is freed on every path, the rethrown IOException included.
            GraphMailboxThrottle.release(throttleKey);
            of.measure(MeasureType.MG_MESSAGE_DOWNLOAD_MIME).calcInteractionTime(startMs);
        }
    }

    private static void closeQuietly(InputStream is) {
        if (Objects.isNull(is)) {
            return;
        }
        try {
            is.close();
        } catch (IOException e) {
            CommonException.ignore(e);
        }
    }

    /**
     * MIME -> Graph Message parse: fields from the MIME headers, a single flat attachment list from walking the MIME parts,
     * the body from the main body part, and the original stream length stored as an extended property.
     */
    private static Pair<Message, List<Attachment<?>>> parseMime(OutlookSessionFactory<?, ?> of, Message parserItem, byte[] arr) {
        try {
            // The shared properties-free session is enough because this session is only used to
            // parse bytes. Nothing is sent or fetched through it.
            MimeMessage mm = new MimeMessage(DUMMY_MAIL_SESSION, new ByteArrayInputStream(arr));

            Message msg = new Message();
            // The id always comes from the source item, so parseMimeBytes gives a message with a
            // null id.
            msg.setId(parserItem.getId());

            String internetMessageId = mm.getMessageID();
            if (StringUtils.notEmpty(internetMessageId)) {
                msg.setInternetMessageId(MimeUtility.unfold(internetMessageId));
            }
            msg.setSubject(mm.getSubject());
            msg.setDraft(Boolean.FALSE);
            // The read state is not in the MIME. It is taken from the source item, and if it is
            // null, applyDefaults later sets it to FALSE.
            msg.setRead(parserItem.getRead());

            Date sentDate = mm.getSentDate();
            if (Objects.nonNull(sentDate)) {
                // Created and last-modified both mirror the sent date. When there is no Date
                // header, all three stay null.
                msg.setSentDateTime(new java.sql.Timestamp(sentDate.getTime()));
                msg.setCreatedDateTime(msg.getSentDateTime());
                msg.setLastModifiedDateTime(msg.getSentDateTime());
            }
            // receivedDateTime priority:
            //  (a) mm.getReceivedDate()
            //  (b) the date of the top-most "Received:" header (the latest hop)
            //  (c) mm.getSentDate()
            Date receivedDate = mm.getReceivedDate();
            if (Objects.isNull(receivedDate)) {
                // Example: with no receivedDate and a top Received header ending in "; <RFC 822
                // date>", that date is used. If it does not parse, the sent date is used.
                receivedDate = parseTopReceivedHeaderDate(mm);
            }
            if (Objects.isNull(receivedDate)) {
                receivedDate = sentDate;
            }
            if (Objects.nonNull(receivedDate)) {
                msg.setReceivedDateTime(new java.sql.Timestamp(receivedDate.getTime()));
            }

            // Only the first From address is kept, because toContact reads element 0.
            if (Objects.nonNull(mm.getFrom()) && mm.getFrom().length > 0) {
                msg.setFrom(toContact(mm.getFrom()));
            }
            if (Objects.nonNull(mm.getSender())) {
                msg.setSender(toContact(new jakarta.mail.Address[]{mm.getSender()}));
            }
            // Recipients are parsed defensively: a malformed address is dropped instead of failing the whole message.
            msg.setToRecipients(toContacts(safeGetRecipients(of, mm, jakarta.mail.Message.RecipientType.TO)));
            msg.setCcRecipients(toContacts(safeGetRecipients(of, mm, jakarta.mail.Message.RecipientType.CC)));
            msg.setBccRecipients(toContacts(safeGetRecipients(of, mm, jakarta.mail.Message.RecipientType.BCC)));

            if (Objects.nonNull(mm.getReplyTo()) && mm.getReplyTo().length > 0) {
                // toContact returns null when the first Reply-To address is not an
                // InternetAddress, so the null check is needed.
                Contact replyTo = toContact(mm.getReplyTo());
                if (Objects.nonNull(replyTo)) {
                    // only the display name of the first Reply-To contact is kept
                    msg.setInReplyTo(replyTo.getDisplayName());
                }
            }

            // Header presence alone sets the flag. The header's value is not read.
            msg.setReadReceiptRequested(readHeaderBoolean(mm, "Disposition-Notification-To"));
            msg.setDeliveryReceiptRequested(Objects.nonNull(mm.getHeader("Return-Receipt-To", null))
                || Objects.nonNull(mm.getHeader("Disposition-Notification-Options", null)));
            msg.setInternetMessageHeaders(extractHeaders(mm));

            Importance importance = importanceFromMime(mm);
            msg.setImportance(Objects.nonNull(importance) ? importance : Importance.NORMAL);

            String contentClass = mm.getHeader("Content-Class", null);
            // The Content-Class match ignores case and surrounding space. Only the method REQUEST
            // gives eventMessageRequest. Any other method, or none, gives a plain eventMessage.
            if (StringUtils.notEmpty(contentClass) && contentClass.trim().equalsIgnoreCase("urn:content-classes:calendarmessage")) {
                String method = extractCalendarMethod(mm);
                if ("REQUEST".equalsIgnoreCase(method)) {
                    msg.setType("#microsoft.graph.eventMessageRequest");
                } else {
                    msg.setType("#microsoft.graph.eventMessage");
                }
            }

            String keywords = mm.getHeader("Keywords", null);
            if (StringUtils.notEmpty(keywords)) {
                java.util.List<String> tokens = new java.util.ArrayList<>();
                // Example: "a, ,b," gives [a, b]. Categories stay unset when no token survives.
                for (String cat : keywords.split(",")) {
                    String trimmed = cat.trim();
                    if (StringUtils.notEmpty(trimmed)) {
                        tokens.add(trimmed);
                    }
                }
                if (!tokens.isEmpty()) {
                    msg.setCategories(tokens);
                }
            }

            Flag flag = new Flag();
            String flagStatusHeader = mm.getHeader("X-Flag-Status", null);
            if (StringUtils.notEmpty(flagStatusHeader)) {
                // Any X-Flag-Status value other than "2" or "1" after trimming, as well as a
                // missing header, maps to NOT_FLAGGED. So a Flag is always set.
                switch (flagStatusHeader.trim()) {
                    case "2":
                        flag.setFlagStatus(FlagStatus.FLAGGED);
                        break;
                    case "1":
                        flag.setFlagStatus(FlagStatus.COMPLETE);
                        break;
                    default:
                        flag.setFlagStatus(FlagStatus.NOT_FLAGGED);
                }
            } else {
                flag.setFlagStatus(FlagStatus.NOT_FLAGGED);
            }
            msg.setFlag(flag);

            msg.setBody(extractMainBody(mm));

            java.util.List<Attachment<?>> baseAttachments = extractAttachments(of, parserItem.getId(), mm);
            // hasAttachments counts reference and inline attachments too, since any collected part
            // counts.
            msg.setHasAttachments(!baseAttachments.isEmpty());

            // 0x0E08: original MIME stream length
            msg.setSingleValueExtendedProperties(Collections.singletonList(new ExtendedProperty(
                OutlookUtil.pidTagHex(OutlookUtil.PID_TAG_ITEM_SIZE), arr.length)));

            // This runs last so that only the fields left null by the MIME get defaults.
            applyDefaults(msg);

            return Pair.of(msg, baseAttachments);
        } catch (MessagingException | IOException e) {
            CommonException.ignore(e);
            throw CommonException.build(e, "Failed to parse MIME for message \"%s\".", parserItem.getId());
        }
    }

    /**
     * Fallback receivedDateTime extraction: takes the top-most (latest-hop) {@code Received:} header and parses the date
     * after its last {@code ;}. Returns null if there is no Received header or no parseable timestamp.
     */
    private static Date parseTopReceivedHeaderDate(MimeMessage mm) throws MessagingException {
        // The parse works on the raw header values. If folded whitespace survives inside the
        // value, it is unfolded below after the substring is taken.
        String[] receivedHeaders = mm.getHeader("Received");
        if (Objects.isNull(receivedHeaders) || receivedHeaders.length == 0) {
            return null;
        }
        // MIME order: [0] is the top-most Received header, i.e. the latest hop.
        String topMost = receivedHeaders[0];
        int semi = topMost.lastIndexOf(';');
        // This rejects both a missing ';' and a ';' as the last character, so the substring below
        // is never empty before trimming.
        if (semi < 0 || semi + 1 >= topMost.length()) {
            return null;
        }
        String dateStr = MimeUtility.unfold(topMost.substring(semi + 1)).trim();
        if (StringUtils.isEmpty(dateStr)) {
            return null;
        }
        try {
            return new jakarta.mail.internet.MailDateFormat().parse(dateStr);
        } catch (java.text.ParseException ignored) {
            CommonException.ignore(ignored);
            // caller falls back to the sent date
            return null;
        }
    }

    /**
     * Walks the MIME part tree for attachments, recursing into nested multiparts so attachments nested under
     * {@code multipart/signed} / {@code related} are not dropped.
     *
     * <p>A part is an attachment when it has {@code Content-Disposition: attachment}, a filename or a {@code Content-ID}.
     * {@code text/x-ms-olk-attachref} parts become reference attachments.
     */
    private static java.util.List<Attachment<?>> extractAttachments(OutlookSessionFactory<?, ?> of, String msgId, MimeMessage mm) throws MessagingException, IOException {
        java.util.List<Attachment<?>> attachments = new java.util.ArrayList<>();
        // A one-element array acts as a counter shared across recursive calls. Ordinals stay
        // unique per message, so ids like "mimeValue:<msgId>:3" do not collide.
        int[] i = {0};
        // A single-part message never yields attachments, even when it has a filename.
        if (mm.isMimeType("multipart/*")) {
            Object content = mm.getContent();
            if (content instanceof Multipart) {
                collectAttachments(of, msgId, (Multipart) content, attachments, i, 0);
            }
        }
        return attachments;
    }

    // Recursive walker. The shared 'i' counter keeps attachment ordinals sequential across nested parts.
    private static void collectAttachments(OutlookSessionFactory<?, ?> of, String msgId, Multipart mp, java.util.List<Attachment<?>> attachments, int[] i,
                                           int depth) throws MessagingException, IOException {
        // bound recursion on malformed input
        if (depth > MAX_MIME_NESTING_DEPTH) {
            of.warn("MIME multipart nesting for message ID: {} exceeds {} levels; skipping remaining nested parts", msgId, MAX_MIME_NESTING_DEPTH);
            return;
        }
        for (int idx = 0; idx < mp.getCount(); idx++) {
            BodyPart part = mp.getBodyPart(idx);

            // recurse into multipart/* wrappers
            if (part.isMimeType("multipart/*")) {
                Object nested = part.getContent();
                if (nested instanceof Multipart) {
                    collectAttachments(of, msgId, (Multipart) nested, attachments, i, depth + 1);
                    continue;
                }
            }

            // OneDrive/SharePoint reference attachment
            if (part.isMimeType("text/x-ms-olk-attachref")) {
                // The ordinal is taken before the name fallback, so a generated name like
                // "reference-2" matches the id suffix.
                int ordinal = i[0]++;
                String name = decodeFilename(part.getFileName());
                if (StringUtils.isEmpty(name)) {
                    name = "reference-" + ordinal;
                }
                Attachment<?> refAtt = new Attachment<>();
                refAtt.setId(MIME_ATT_ID_PREFIX + msgId + ":" + ordinal);
                refAtt.setType("#microsoft.graph.referenceAttachment");
                refAtt.setName(name);
                // Reference attachments have no bytes here, so the size is fixed at 0.
                refAtt.setSize(0L);
                extractAndUpdateWithReferenceSourceUrl(part, refAtt);
                attachments.add(refAtt);
                continue;
            }

            String disposition = part.getDisposition();
            String filename = decodeFilename(part.getFileName());
            String contentId = extractContentId(part.getHeader("Content-ID"));
            // an attachment has an explicit disposition, a filename or a Content-ID (e.g. an <img> referenced by cid:)
            boolean isAttachment = "attachment".equalsIgnoreCase(disposition) || !StringUtils.isEmpty(filename) || !StringUtils.isEmpty(contentId);
            if (!isAttachment) {
                continue;
            }

            // The ordinal is only consumed for parts that are kept, so skipped parts leave no gaps
            // in the numbering.
            int ordinal = i[0]++;
            if (StringUtils.isEmpty(filename)) {
                filename = "attachment-" + ordinal;
            }
            byte[] content;
            // The whole decoded part is held in memory. Its length becomes the size and picks the
            // storage form below.
            try (InputStream inputStream = part.getInputStream()) {
                content = inputStream.readAllBytes();
            }
            String contentType = StringUtils.notEmpty(part.getContentType()) ? part.getContentType() : "application/octet-stream";
            boolean inline = "inline".equalsIgnoreCase(disposition);
            // message/rfc822 = forwarded message part (ItemAttachment); other leaf types = FileAttachment.
            String attType = part.isMimeType("message/rfc822") ? "#microsoft.graph.itemAttachment" : "#microsoft.graph.fileAttachment";
            Attachment<?> att = new Attachment<>();
            att.setId(MIME_ATT_ID_PREFIX + msgId + ":" + ordinal);
            att.setType(attType);
            att.setName(filename);
            att.setContentType(contentType);
            att.setInline(inline);
            att.setContentId(contentId);
            att.setSize((long) content.length);
            // 4194304 bytes is exactly 4 MiB. A part of exactly that size takes the raw branch.
            if (content.length < OutlookUtil.MAX_SIZE_SMALL_ATTACHMENT) {
                // parts below 4 MB ride inline as base64 ('contentBytes')
                att.setContentBytes(Base64.encodeBase64String(content));
            } else {
                // larger parts carry their raw bytes
                att.setRawContent(content);
            }
            attachments.add(att);
        }
    }

    /**
     * Sets {@link Attachment#setSourceUrl}, {@link Attachment#setProviderType}, and {@link Attachment#setPermission} from the
     * reference attachment metadata. Priority: {@code Content-Location} MIME header > {@code olk:AttachmentUrl=} in the
     * {@code text/x-ms-olk-attachref} XML body > raw URL as the entire body > empty fallback.
     */
    private static void extractAndUpdateWithReferenceSourceUrl(BodyPart part, Attachment<?> att) throws MessagingException, IOException {
        // 1. Content-Location MIME header
        String[] contentLocationHeaders = part.getHeader("Content-Location");
        // Only the first Content-Location value is used, and only when it is non-empty. The URL
        // from the header wins even when the body also carries one.
        if (contentLocationHeaders != null && contentLocationHeaders.length > 0 && StringUtils.notEmpty(contentLocationHeaders[0])) {
            String url = contentLocationHeaders[0].trim();
            att.setSourceUrl(url);
            String content = readPartAsString(part);
            ReferenceAttachmentProvider pt = StringUtils.notEmpty(content) ? providerFromXml(content) : null;
            att.setProviderType(pt != null ? pt : providerFromUrl(url));
            ReferenceAttachmentPermission perm = StringUtils.notEmpty(content) ? permissionFromXml(content) : null;
            att.setPermission(perm != null ? perm : ReferenceAttachmentPermission.VIEW);
            return;
        }
        // 2. olk:AttachmentUrl="..." embedded in the text/x-ms-olk-attachref XML body
        String content = readPartAsString(part);
        if (StringUtils.notEmpty(content)) {
            String olkKey = "olk:AttachmentUrl=\"";
            int idx = content.indexOf(olkKey);
            if (idx >= 0) {
                int start = idx + olkKey.length();
                int end = content.indexOf('"', start);
                // An empty quoted value, or no closing quote, fails this test and falls through to
                // the raw-URL check.
                if (end > start) {
                    String url = content.substring(start, end);
                    att.setSourceUrl(url);
                    ReferenceAttachmentProvider pt = providerFromXml(content);
                    att.setProviderType(pt != null ? pt : providerFromUrl(url));
                    ReferenceAttachmentPermission perm = permissionFromXml(content);
                    att.setPermission(perm != null ? perm : ReferenceAttachmentPermission.VIEW);
                    return;
                }
            }
            // Raw URL as the entire body
            String trimmed = content.trim();
            // The body is trimmed for the URL test, but the provider and permission are still read
            // from the untrimmed body.
            if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
                att.setSourceUrl(trimmed);
                ReferenceAttachmentProvider pt = providerFromXml(content);
                att.setProviderType(pt != null ? pt : providerFromUrl(trimmed));
                ReferenceAttachmentPermission perm = permissionFromXml(content);
                att.setPermission(perm != null ? perm : ReferenceAttachmentPermission.VIEW);
                return;
            }
        }
        // 3. Fallback
        att.setSourceUrl("");
        att.setProviderType(ReferenceAttachmentProvider.OTHER);
        att.setPermission(ReferenceAttachmentPermission.VIEW);
    }

    /** Reads {@code olk:ProviderType="..."} from the {@code text/x-ms-olk-attachref} XML body. */
    private static ReferenceAttachmentProvider providerFromXml(String xmlBody) {
        String olkKey = "olk:ProviderType=\"";
        int idx = xmlBody.indexOf(olkKey);
        // Null means the key is absent or its value is empty. That lets the caller fall back to
        // the URL instead of getting OTHER.
        if (idx < 0) {
            return null;
        }
        int start = idx + olkKey.length();
        int end = xmlBody.indexOf('"', start);
        if (end <= start) {
            return null;
        }
        String type = xmlBody.substring(start, end);
        // Only the listed spellings are matched, with no case folding. Any other non-empty value
        // gives OTHER, and the URL is then not consulted.
        switch (type) {
            case "OneDriveBusiness":
            case "oneDriveBusiness":
                return ReferenceAttachmentProvider.ONE_DRIVE_BUSINESS;
            case "OneDriveConsumer":
            case "oneDriveConsumer":
                return ReferenceAttachmentProvider.ONE_DRIVE_CONSUMER;
            case "Dropbox":
            case "dropbox":
                return ReferenceAttachmentProvider.DROPBOX;
            default:
                return ReferenceAttachmentProvider.OTHER;
        }
    }

    /** Reads {@code olk:Permission="..."} from the {@code text/x-ms-olk-attachref} XML body. */
    private static ReferenceAttachmentPermission permissionFromXml(String xmlBody) {
        String olkKey = "olk:Permission=\"";
        int idx = xmlBody.indexOf(olkKey);
        if (idx < 0) {
            return null;
        }
        int start = idx + olkKey.length();
        int end = xmlBody.indexOf('"', start);
        if (end <= start) {
            return null;
        }
        // The value is trimmed but case-sensitive. The numbers are matched as strings, so any
        // unlisted value, including "3", gives OTHER.
        return switch (xmlBody.substring(start, end).trim()) {
            case "1", "view" -> ReferenceAttachmentPermission.VIEW;
            case "2", "edit" -> ReferenceAttachmentPermission.EDIT;
            case "4", "anonymousView" -> ReferenceAttachmentPermission.ANONYMOUS_VIEW;
            case "5", "anonymousEdit" -> ReferenceAttachmentPermission.ANONYMOUS_EDIT;
            case "6", "organizationView" -> ReferenceAttachmentPermission.ORGANIZATION_VIEW;
            case "7", "organizationEdit" -> ReferenceAttachmentPermission.ORGANIZATION_EDIT;
            default -> ReferenceAttachmentPermission.OTHER;
        };
    }

    /** Derives {@link ReferenceAttachmentProvider} from a URL by inspecting its domain. */
    private static ReferenceAttachmentProvider providerFromUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return ReferenceAttachmentProvider.OTHER;
        }
        // These are plain substring tests on the whole URL, so a match can come from the path or
        // query as well as the host.
        if (url.contains(".sharepoint.com")) {
            return ReferenceAttachmentProvider.ONE_DRIVE_BUSINESS;
        }
        if (url.contains("onedrive.live.com") || url.contains("1drv.ms") || url.contains("onedrive.com")) {
            return ReferenceAttachmentProvider.ONE_DRIVE_CONSUMER;
        }
        if (url.contains("dropbox.com")) {
            return ReferenceAttachmentProvider.DROPBOX;
        }
        return ReferenceAttachmentProvider.OTHER;
    }

    /**
     * Extracts the MIME main body. Prefers the first non-attachment {@code text/html} part (recursing into nested
     * multiparts); falls back to the first non-attachment {@code text/plain} part; a single-part text message is returned
     * as-is. Otherwise an empty text body is returned.
     */
    private static Body extractMainBody(MimeMessage mm) throws MessagingException, IOException {
        Object content = mm.getContent();
        // A single-part text message returns its string content. The type is HTML only for
        // text/html, and every other string type is labelled TEXT.
        if (content instanceof String) {
            Body body = new Body();
            body.setContentType(mm.isMimeType("text/html") ? BodyType.HTML : BodyType.TEXT);
            body.setContent((String) content);
            return body;
        }
        if (content instanceof Multipart) {
            // Each body search starts again from depth 0. The HTML search covers the whole tree
            // before the plain-text search begins.
            BodyPart html = findBodyPart((Multipart) content, "text/html", 0);
            if (Objects.nonNull(html)) {
                Body body = new Body();
                body.setContentType(BodyType.HTML);
                body.setContent(readPartAsString(html));
                return body;
            }
            BodyPart text = findBodyPart((Multipart) content, "text/plain", 0);
            if (Objects.nonNull(text)) {
                Body body = new Body();
                body.setContentType(BodyType.TEXT);
                body.setContent(readPartAsString(text));
                return body;
            }
        }
        Body body = new Body();
        body.setContentType(BodyType.TEXT);
        body.setContent("");
        return body;
    }

    // Recursive walk for the first non-attachment part matching mimeType, capped at MAX_MIME_NESTING_DEPTH.
    private static BodyPart findBodyPart(Multipart mp, String mimeType, int depth) throws MessagingException, IOException {
        if (depth > MAX_MIME_NESTING_DEPTH) {
            return null;
        }
        for (int idx = 0; idx < mp.getCount(); idx++) {
            BodyPart part = mp.getBodyPart(idx);
            // The tree is searched depth-first in part order. A matching part at an outer level
            // wins only if it comes before the nested multipart.
            if (part.isMimeType(mimeType) && !isAttachmentPart(part)) {
                return part;
            }
            if (part.isMimeType("multipart/*")) {
                Object nested = part.getContent();
                if (nested instanceof Multipart) {
                    BodyPart found = findBodyPart((Multipart) nested, mimeType, depth + 1);
                    if (Objects.nonNull(found)) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    // A part is an attachment when it has an explicit attachment disposition OR carries a filename.
    private static boolean isAttachmentPart(BodyPart part) throws MessagingException {
        String disposition = part.getDisposition();
        String filename = decodeFilename(part.getFileName());
        // A Content-ID alone does not make a part an attachment here, so an inline part referenced
        // by cid: can still be picked as the body.
        return "attachment".equalsIgnoreCase(disposition) || StringUtils.notEmpty(filename);
    }

    // Reads a part as text: its String content, or its stream decoded as UTF-8.
    private static String readPartAsString(BodyPart part) throws MessagingException, IOException {
        Object content = part.getContent();
        if (content instanceof String) {
            return (String) content;
        }
        try (InputStream in = part.getInputStream()) {
            // Stream content is always decoded as UTF-8, whatever charset the part declares.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // The raw top-level MIME headers as internetMessageHeaders.
    private static List<MessageHeader> extractHeaders(MimeMessage mm) throws MessagingException {
        List<MessageHeader> headers = new ArrayList<>();
        Enumeration<Header> all = mm.getAllHeaders();
        while (all.hasMoreElements()) {
            Header h = all.nextElement();
            MessageHeader mh = new MessageHeader();
            mh.setName(h.getName());
            mh.setValue(h.getValue());
            headers.add(mh);
        }
        return headers;
    }

    private static Importance importanceFromMime(jakarta.mail.Message mm) throws MessagingException {
        String[] priority = mm.getHeader("X-Priority");
        if (Objects.nonNull(priority) && priority.length > 0) {
            String p = priority[0].trim();
            // X-Priority is checked by its leading digit and takes precedence. Values 1–2 mean
            // HIGH, 4–5 mean LOW, and 3 or others fall through to the Importance header.
            if (p.startsWith("1") || p.startsWith("2")) {
                return Importance.HIGH;
            }
            if (p.startsWith("4") || p.startsWith("5")) {
                return Importance.LOW;
            }
        }
        String[] importance = mm.getHeader("Importance");
        if (Objects.nonNull(importance) && importance.length > 0) {
            // Substring matching ignores case, so values like "High" or "low-ish" also match.
            String i = importance[0].toLowerCase();
            if (i.contains("high")) {
                return Importance.HIGH;
            }
            if (i.contains("low")) {
                return Importance.LOW;
            }
        }
        return Importance.NORMAL;
    }

    // Defaults boolean flags to FALSE and recipient collections to empty so none of them stays null.
    private static void applyDefaults(Message msg) {
        if (Objects.isNull(msg.getDraft())) {
            msg.setDraft(Boolean.FALSE);
        }
        if (Objects.isNull(msg.getRead())) {
            msg.setRead(Boolean.FALSE);
        }
        if (Objects.isNull(msg.getReadReceiptRequested())) {
            msg.setReadReceiptRequested(Boolean.FALSE);
        }
        if (Objects.isNull(msg.getDeliveryReceiptRequested())) {
            msg.setDeliveryReceiptRequested(Boolean.FALSE);
        }
        if (Objects.isNull(msg.getToRecipients())) {
            msg.setToRecipients(Collections.emptyList());
        }
        if (Objects.isNull(msg.getCcRecipients())) {
            msg.setCcRecipients(Collections.emptyList());
        }
        if (Objects.isNull(msg.getBccRecipients())) {
            msg.setBccRecipients(Collections.emptyList());
        }
    }

    // Header presence => true; absence => false.
    private static boolean readHeaderBoolean(jakarta.mail.Message mm, String headerName) throws MessagingException {
        String[] values = mm.getHeader(headerName);
        return Objects.nonNull(values) && values.length > 0;
    }

    // Tolerant recipient parsing. jakarta.mail fails the whole recipient array on the first malformed address. On failure
    // the raw header is split into top-level addresses and each one is parsed separately; broken ones are skipped with a
    // log, the rest are returned.
    private static jakarta.mail.Address[] safeGetRecipients(OutlookSessionFactory<?, ?> of, MimeMessage mm,
                                                            jakarta.mail.Message.RecipientType type) throws MessagingException {
        try {
            jakarta.mail.Address[] recipients = mm.getRecipients(type);
            // A missing header gives an empty array rather than null, so callers never need a null
            // check.
            return Objects.isNull(recipients) ? new jakarta.mail.Address[0] : recipients;
        } catch (AddressException e) {
            CommonException.ignore(e);
            // A type with no To, Cc or Bcc name falls back to type.toString() as the header name.
            String[] all = mm.getHeader(getRecipientHeaderName(type));
            if (Objects.isNull(all) || all.length == 0) {
                // nothing to recover from -- log and return empty so the rest of the message survives
                of.info("Broken recipient for " + type + ", no header to recover from");
                return new jakarta.mail.Address[0];
            }
            // Repeated headers are joined with commas so that every address in all of them is
            // recovered in one pass.
            String addressBlock = String.join(",", all);
            List<jakarta.mail.Address> recovered = new ArrayList<>();
            for (String token : splitTopLevelAddresses(addressBlock)) {
                String trimmedToken = token.trim();
                if (StringUtils.isEmpty(trimmedToken)) {
                    continue;
                }
                try {
                    // Non-strict parsing is used so that a token with minor faults is kept where
                    // possible. Only tokens that still fail are dropped.
                    recovered.addAll(Arrays.asList(InternetAddress.parse(trimmedToken, false)));
                } catch (AddressException perAddressException) {
                    // skip this broken address, keep the message
                    CommonException.ignore(perAddressException);
                    of.info("Skip broken " + type + " recipient address: " + trimmedToken);
                }
            }
            return recovered.toArray(new jakarta.mail.Address[0]);
        }
    }

    private static String getRecipientHeaderName(jakarta.mail.Message.RecipientType type) {
        if (Objects.equals(type, jakarta.mail.Message.RecipientType.TO)) {
            return "To";
        }
        if (Objects.equals(type, jakarta.mail.Message.RecipientType.CC)) {
            return "Cc";
        }
        if (Objects.equals(type, jakarta.mail.Message.RecipientType.BCC)) {
            return "Bcc";
        }
        return type.toString();
    }

    // Splits an address header at commas outside double quotes.
    private static List<String> splitTopLevelAddresses(String header) {
        List<String> tokens = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean inQuote = false;
        // A backslash-escaped quote still toggles the quote state, so a name containing \" can
        // split in the wrong place. Brackets and parentheses are not tracked.
        for (char c : header.toCharArray()) {
            if (c == '"') {
                inQuote = !inQuote;
                sb.append(c);
            } else if (c == ',' && !inQuote) {
                tokens.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        // A trailing comma leaves no empty final token. Empty tokens between commas are still
        // returned, and the caller skips them.
        if (!sb.isEmpty()) {
            tokens.add(sb.toString());
        }
        return tokens;
    }

    private static List<Contact> toContacts(jakarta.mail.Address[] addresses) {
        if (Objects.isNull(addresses) || addresses.length == 0) {
            return new ArrayList<>();
        }
        List<Contact> contacts = new ArrayList<>(addresses.length);
        for (jakarta.mail.Address a : addresses) {
            // Each address is wrapped on its own so toContact converts it. Addresses that are not
            // InternetAddress are dropped from the list.
            jakarta.mail.Address[] one = {a};
            Contact c = toContact(one);
            if (Objects.nonNull(c)) {
                contacts.add(c);
            }
        }
        return contacts;
    }

    private static Contact toContact(jakarta.mail.Address[] addresses) {
        if (Objects.isNull(addresses) || addresses.length == 0) {
            return null;
        }
        if (!(addresses[0] instanceof InternetAddress)) {
            return null;
        }
        InternetAddress ia = (InternetAddress) addresses[0];
        EmailAddress ea = new EmailAddress();
        ea.setAddress(ia.getAddress());
        String personal = ia.getPersonal();
        if (StringUtils.notEmpty(personal)) {
            try {
                // The personal name is decoded a second time for encoded-words. On failure the
                // name as returned is kept.
                ea.setName(MimeUtility.decodeText(personal));
            } catch (Exception e) {
                CommonException.ignore(e);
                ea.setName(personal);
            }
        }
        Contact contact = new Contact();
        contact.setEmailAddress(ea);
        return contact;
    }

    // Parses the "method" parameter out of a Content-Type value; null when missing or unparseable.
    private static String parseMethodParam(String contentType) {
        if (StringUtils.isEmpty(contentType)) {
            return null;
        }
        try {
            ContentType ct = new ContentType(contentType);
            return ct.getParameter("method");
        } catch (jakarta.mail.internet.ParseException e) {
            CommonException.ignore(e);
            return null;
        }
    }

    // Extracts the iCalendar "method" (REQUEST/REPLY/CANCEL/...) from the Content-Type of the text/calendar part,
    // recursing into nested multiparts. Returns null when no calendar part carries a method.
    private static String extractCalendarMethod(MimeMessage mm) throws MessagingException, IOException {
        if (mm.isMimeType("text/calendar")) {
            return parseMethodParam(mm.getContentType());
        }
        if (mm.isMimeType("multipart/*")) {
            Object content = mm.getContent();
            if (content instanceof Multipart) {
                return findCalendarMethodInMultipart((Multipart) content, 0);
            }
        }
        return null;
    }

    private static String findCalendarMethodInMultipart(Multipart mp, int depth) throws MessagingException, IOException {
        if (depth > MAX_MIME_NESTING_DEPTH) {
            return null;
        }
        for (int idx = 0; idx < mp.getCount(); idx++) {
            BodyPart part = mp.getBodyPart(idx);
            // The first text/calendar part decides the method, even when its method parameter is
            // missing. A later calendar part is not checked.
            if (part.isMimeType("text/calendar")) {
                return parseMethodParam(part.getContentType());
            }
            if (part.isMimeType("multipart/*")) {
                Object nested = part.getContent();
                if (nested instanceof Multipart) {
                    // In a nested multipart an empty result lets the search go on to later
                    // siblings, unlike a direct calendar part.
                    String method = findCalendarMethodInMultipart((Multipart) nested, depth + 1);
                    if (StringUtils.notEmpty(method)) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    // Content-ID header may carry optional <> brackets; normalize to the bare cid.
    private static String extractContentId(String[] contentIdHeaders) {
        // An empty string rather than null means "no Content-ID", which keeps the attachment test
        // above free of null checks.
        if (Objects.isNull(contentIdHeaders)) {
            return "";
        }
        for (String h : contentIdHeaders) {
            if (StringUtils.notEmpty(h)) {
                String t = h.trim();
                // Brackets are stripped only when both are present. Example: "<img1@x>" gives
                // "img1@x", while "<img1@x" is kept as it is.
                if (t.startsWith("<") && t.endsWith(">")) {
                    return t.substring(1, t.length() - 1);
                }
                return t;
            }
        }
        return "";
    }

    private static String decodeFilename(String filename) {
        if (StringUtils.isEmpty(filename)) {
            return "";
        }
        try {
            // Filenames carrying RFC 2047 encoded-words are decoded. A missing name becomes an
            // empty string, so callers can use isEmpty.
            return MimeUtility.decodeText(filename);
        } catch (Exception e) {
            CommonException.ignore(e); // keep the raw filename
            return filename;
        }
    }
}
