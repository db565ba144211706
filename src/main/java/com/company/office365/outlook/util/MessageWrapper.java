/*
 * Turns a Graph mail message into a MessageRow for a backup point, wrapped with optional body
 * chunks, recipient rows and a serialized blob. wrap first settles the message's single-value
 * extended properties from a session cache or from the message itself. If they are still empty and
 * the caller requested them, it makes a separate Graph call. It then converts the message and
 * stamps the row. Unless minimal info is asked for, it also splits the body, builds recipient rows
 * and serializes the stripped message. The private helpers serve wrap only; the blob step mutates
 * the passed message, so it runs after everything else has read it.
 */
package com.company.office365.outlook.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.ManagementStatistic;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.core.data.Statistic;
import com.company.core.data.StatisticGroup;
import com.company.core.util.AbstractWrapper;
import com.company.core.util.GraphMailboxThrottle;
import com.company.office365.outlook.dao.model.MailBodyRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.RecipientType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.handler.backup.MessageBackupHandler;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.util.ByteUtils;
import com.company.product.util.CollectionUtils;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.RowUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.PostItem;

public class MessageWrapper extends AbstractWrapper<MessageRow> {

    private String basePath;
    /**
     * Set by wrap only when minimalInfo is false; otherwise it stays null, like recipientRows and
     * the blob.
     */
    private List<MailBodyRow> bodyRows;
    private List<RecipientRow> recipientRows;
    private EmailMessage emailMessage;
    private PostItem postItem;

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public List<MailBodyRow> getBodyRows() {
        return bodyRows;
    }

    public void setBodyRows(List<MailBodyRow> bodyRows) {
        this.bodyRows = bodyRows;
    }

    public List<RecipientRow> getRecipientRows() {
        return recipientRows;
    }

    public void setRecipientRows(List<RecipientRow> recipientRows) {
        this.recipientRows = recipientRows;
    }

    public EmailMessage getEmailMessage() {
        return emailMessage;
    }

    public void setEmailMessage(EmailMessage emailMessage) {
        this.emailMessage = emailMessage;
    }

    public PostItem getPostItem() {
        return postItem;
    }

    public void setPostItem(PostItem postItem) {
        this.postItem = postItem;
    }

    public static MessageWrapper wrap(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, String folderId,
                                      boolean minimalInfo, Message message, boolean loadExtendedProperties) {
        sessionFactory.isAborted();
        // Prefers a value cached in the session under the message id, and falls back to the
        // properties already on the message when that is null.
        List<ExtendedProperty> extendedProperties =
            CommonUtils.valueOrDefault(sessionFactory.pullCachedValue(message.getId()),
                message::getSingleValueExtendedProperties);
        // A second request is made only when no properties were found and the caller asked for
        // them. It selects just the id and expands the properties named by
        // OutlookUtil.getExpandItemSize, and it is keyed to the user's mailbox for throttling.
        if (CollectionUtils.isEmpty(extendedProperties) && loadExtendedProperties) {
            long start = DatetimeUtils.nowMillis();
            try {
                // If no user row is cached, the exception from getExternalId is caught below and
                // only logged.
                UserRow userRow = (UserRow)sessionFactory.peekCachedValue(UserRow.class);
                Message tempMessage = ((OutlookGateFactory)sessionFactory.getGateFactory()).getMessageGate()
                    .get(Office365Util.createCriteriaV1(String.join("/", "users", userRow.getExternalId(),
                            "messages", message.getId()))
                        .setParam("$expand", OutlookUtil.getExpandItemSize())
                        .setParam("$select", "id")
                        .setMailboxKey(GraphMailboxThrottle.keyFor(sessionFactory, userRow.getExternalId())));
                extendedProperties =
                    tempMessage.getSingleValueExtendedProperties();
            } catch (Exception ex) {
                // A failed lookup does not stop wrapping: a warning is logged and the properties
                // stay as found, possibly null or empty.
                CommonException.ignore(ex);
                sessionFactory.warn("Failed to load message size \"{}\" \"{}\". {}",
                    message.getSubject(), message.getId(), ex.getMessage());
            } finally {
                // Runs on success and failure alike, recording the attempt's elapsed milliseconds
                // under the REST statistic group.
                Statistic statistic = ManagementStatistic.createStatistic("LoadMessageExternalInfo",
                    StatisticGroup.REST);
                ManagementStatistic.updateStatistic(statistic, DatetimeUtils.nowMillis() - start,
                    String.format("Message %s", message.getId()));
            }
        }
        // Null is replaced by an empty list, so the conversion below always sees a list.
        message.setSingleValueExtendedProperties(CommonUtils
            .valueOrDefault(extendedProperties, Collections::emptyList));
        MessageRow messageRow = ApplicationContextProvider.getConversionService()
            .convert(message, MessageRow.class);
        messageRow.generateId(sessionFactory);
        messageRow.setPointId(pointRow.getId());
        messageRow.setStatus(Status.ACTIVE);
        messageRow.setFolderId(folderId);
        // The checksum is taken last, after id, point, status and folder are set, because it reads
        // the row's values at the backup handler's checksum indexes.
        messageRow.setChecksum(RowUtils.checksum(messageRow, MessageBackupHandler.MESSAGE_CHECKSUM_INDEXES));
        MessageWrapper messageWrapper = new MessageWrapper();
        messageWrapper.setItem(messageRow);
        // With minimalInfo the wrapper carries only the row; body rows, recipient rows and blob
        // stay null.
        if (!minimalInfo) {
            List<String> bodies = OutlookUtil.splittingBody(sessionFactory, message.getBody());
            List<MailBodyRow> bodyRows = new ArrayList<>(bodies.size());
            for (String body : bodies) {
                MailBodyRow bodyRow = new MailBodyRow();
                bodyRow.generateId(sessionFactory);
                bodyRow.setMessageId(messageRow.getId());
                // Part numbers follow list order from zero: a body split into three chunks gives
                // parts 0, 1 and 2.
                bodyRow.setPart(bodyRows.size());
                bodyRow.setBody(body);
                bodyRows.add(bodyRow);
            }
            List<RecipientRow> recipientRows = parseRecipients(sessionFactory, messageRow.getId(), message);
            // Must run after conversion and recipient parsing, because it clears fields such as id
            // and subject on the caller's message.
            byte[] blob = cleanMessageAndGetBytes(message);
            messageWrapper.setRecipientRows(recipientRows);
            messageWrapper.setBodyRows(bodyRows);
            messageWrapper.setBlob(blob);
        }
        return messageWrapper;
    }

    /**
     * Nulls identity, timestamp, flag, importance and subject fields on the message in place, then
     * serializes what remains with ByteUtils. The caller's object is left altered.
     */
    private static byte[] cleanMessageAndGetBytes(Message message) {
        message.setId(null);
        message.setChangeKey(null);
        message.setParentFolderId(null);
        message.setLastModifiedDateTime(null);
        message.setCreatedDateTime(null);
        message.setReceivedDateTime(null);
        message.setSentDateTime(null);
        message.setHasAttachments(null);
        message.setRead(null);
        message.setDraft(null);
        message.setReadReceiptRequested(null);
        message.setDeliveryReceiptRequested(null);
        message.setInferenceClassification(null);
        message.setImportance(null);
        message.setSubject(null);
        return ByteUtils.bytes(message);
    }

    /**
     * Rows come out in a fixed order: FROM, then SENDER, then the TO, CC and BCC entries in their
     * list order. A missing from or sender field adds no row.
     */
    private static List<RecipientRow> parseRecipients(SessionFactory<?, ?> sessionFactory, String messageId, Message message) {
        List<RecipientRow> recipientRows = new ArrayList<>();
        if (Objects.nonNull(message.getFrom())) {
            recipientRows.add(getRecipient(sessionFactory, messageId, message.getFrom(), RecipientType.FROM));
        }
        if (Objects.nonNull(message.getSender())) {
            recipientRows.add(getRecipient(sessionFactory, messageId, message.getSender(), RecipientType.SENDER));
        }
        recipientRows.addAll(convertRecipients(sessionFactory, message.getToRecipients(), messageId, RecipientType.TO));
        recipientRows.addAll(convertRecipients(sessionFactory, message.getCcRecipients(), messageId, RecipientType.CC));
        recipientRows.addAll(convertRecipients(sessionFactory, message.getBccRecipients(), messageId, RecipientType.BCC));
        return recipientRows;
    }

    private static List<RecipientRow> convertRecipients(SessionFactory<?, ?> sessionFactory, List<Contact> recipients,
                                                        String messageId, RecipientType type) {
        // A null or empty list yields no rows instead of failing.
        if (CollectionUtils.isEmpty(recipients)) {
            recipients = Collections.emptyList();
        }
        return recipients.stream()
                .map(n -> getRecipient(sessionFactory, messageId, n, type))
                .collect(Collectors.toList());
    }

    private static RecipientRow getRecipient(SessionFactory<?, ?> sessionFactory, String messageId, Contact contact,
                                             RecipientType type) {
        // Each contact gets a fresh row id, is linked to the message by id, and is tagged with its
        // recipient role.
        RecipientRow recipientRow = ApplicationContextProvider.getConversionService()
                .convert(contact, RecipientRow.class);
        recipientRow.generateId(sessionFactory);
        recipientRow.setMessageId(messageId);
        recipientRow.setType(type);
        return recipientRow;
    }
}
