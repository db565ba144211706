/*
 * Maps one mail item between Graph JSON and Java as a mutable bean with no checks, so fields can
 * be set and read in any order. Most fields take their Graph key from the field name; where
 * @JsonProperty sits on a field it renames the whole property, so the matching getter and setter
 * read and write that same key. Keys Graph leaves out keep their Java default, which is null for
 * every field here, so lists, flags and nested objects must be null-checked. Nested parts are
 * other model classes, and extended properties come from the extendedproperty subpackage.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * A Graph message, and the base of Calendar. Calendar already uses the keys "type", "organizer"
 * and "onlineMeeting", so nothing here may take them. Timestamps are read from any ISO-8601 form
 * Graph sends (with or without fraction and zone) and written as ISO-8601 in UTC.
 */
public class Message extends BaseResponse {

    /**
     * Fixed id for Java serialization; a stored copy written with another value fails to read back
     * with InvalidClassException, so change it only when a field change breaks old copies.
     */
    private static final long serialVersionUID = 5521064337829173010L;

    /**
     * The "@odata.type" of the item, e.g. "#microsoft.graph.eventMessage". Converters from EWS
     * store the ItemClass ("IPM.*") or, for events, the AppointmentType name here, so clear it
     * before the object is sent to Graph.
     */
    @JsonProperty("@odata.type")
    private String type;

    @JsonProperty("@odata.etag")
    private String eTag;

    /**
     * Kept beside eTag as its own string; nothing in this class links the two values.
     */
    private String changeKey;

    private String subject;

    private Body body;

    /**
     * A second Body, filled only when Graph sends uniqueBody; it is independent of body, so either
     * can be null while the other is set.
     */
    private Body uniqueBody;

    private String bodyPreview;

    private Contact from;

    /**
     * from and sender are kept as two separate Contact objects and are never derived from each
     * other here.
     */
    private Contact sender;

    /**
     * Each recipient list is null when its key is absent, which is not the same as an empty list
     * sent by Graph.
     */
    private List<Contact> toRecipients;

    private List<Contact> ccRecipients;

    private List<Contact> bccRecipients;

    /**
     * Category names as plain strings, in the order of the JSON array.
     */
    private List<String> categories;

    @JsonFormat(shape = JsonFormat.Shape.STRING, timezone = "UTC")
    private Timestamp createdDateTime;

    @JsonFormat(shape = JsonFormat.Shape.STRING, timezone = "UTC")
    private Timestamp lastModifiedDateTime;

    @JsonFormat(shape = JsonFormat.Shape.STRING, timezone = "UTC")
    private Timestamp receivedDateTime;

    @JsonFormat(shape = JsonFormat.Shape.STRING, timezone = "UTC")
    private Timestamp sentDateTime;

    private String conversationId;

    private String parentFolderId;

    private String internetMessageId;

    private String inReplyTo;

    private String webLink;

    /**
     * Graph's key is "isDraft" while the accessors are getDraft and setDraft; the field annotation
     * ties them to that key, and the three flags below follow the same pattern.
     */
    @JsonProperty("isDraft")
    private Boolean draft;

    @JsonProperty("isRead")
    private Boolean read;

    @JsonProperty("isDeliveryReceiptRequested")
    private Boolean deliveryReceiptRequested;

    @JsonProperty("isReadReceiptRequested")
    private Boolean readReceiptRequested;

    /**
     * Taken from Graph as sent, not computed from the attachments list, so it can be true while
     * attachments is null.
     */
    private Boolean hasAttachments;

    private Importance importance;

    private InferenceClassification inferenceClassification;

    private Flag flag;

    /**
     * Each entry prints as "Name: value", so the list's toString gives text such as "[Subject: Hi,
     * X-Id: 7]", with entries joined by a comma and a space inside brackets.
     */
    private List<MessageHeader> internetMessageHeaders;

    private List<ExtendedProperty> singleValueExtendedProperties;

    /**
     * Not a Graph key: the module keeps the immutable id it fetched separately in the stored copy.
     */
    private String immutableId;

    /**
     * Present only in delta answers, for items deleted since the last run (e.g. {"reason":
     * "deleted"}).
     */
    @JsonProperty("@removed")
    private Map<String, Object> removed;

    /**
     * The wildcard lets one list hold Attachment objects with different type arguments; code
     * reading an element only knows it as Attachment<?>.
     */
    private List<Attachment<?>> attachments;

    public String getType() {
        return type;
    }

    /**
     * Passing null here is how the EWS-derived value described on the field gets cleared.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * The lowercase e keeps the bean property name "eTag", matching the field.
     */
    public String geteTag() {
        return eTag;
    }

    public void seteTag(String eTag) {
        this.eTag = eTag;
    }

    public String getChangeKey() {
        return changeKey;
    }

    public void setChangeKey(String changeKey) {
        this.changeKey = changeKey;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    public Body getUniqueBody() {
        return uniqueBody;
    }

    public void setUniqueBody(Body uniqueBody) {
        this.uniqueBody = uniqueBody;
    }

    public String getBodyPreview() {
        return bodyPreview;
    }

    public void setBodyPreview(String bodyPreview) {
        this.bodyPreview = bodyPreview;
    }

    public Contact getFrom() {
        return from;
    }

    public void setFrom(Contact from) {
        this.from = from;
    }

    public Contact getSender() {
        return sender;
    }

    public void setSender(Contact sender) {
        this.sender = sender;
    }

    public List<Contact> getToRecipients() {
        return toRecipients;
    }

    public void setToRecipients(List<Contact> toRecipients) {
        this.toRecipients = toRecipients;
    }

    public List<Contact> getCcRecipients() {
        return ccRecipients;
    }

    public void setCcRecipients(List<Contact> ccRecipients) {
        this.ccRecipients = ccRecipients;
    }

    public List<Contact> getBccRecipients() {
        return bccRecipients;
    }

    public void setBccRecipients(List<Contact> bccRecipients) {
        this.bccRecipients = bccRecipients;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public Timestamp getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(Timestamp createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public Timestamp getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public void setLastModifiedDateTime(Timestamp lastModifiedDateTime) {
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    public Timestamp getReceivedDateTime() {
        return receivedDateTime;
    }

    public void setReceivedDateTime(Timestamp receivedDateTime) {
        this.receivedDateTime = receivedDateTime;
    }

    public Timestamp getSentDateTime() {
        return sentDateTime;
    }

    public void setSentDateTime(Timestamp sentDateTime) {
        this.sentDateTime = sentDateTime;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getParentFolderId() {
        return parentFolderId;
    }

    public void setParentFolderId(String parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    public String getInternetMessageId() {
        return internetMessageId;
    }

    public void setInternetMessageId(String internetMessageId) {
        this.internetMessageId = internetMessageId;
    }

    public String getInReplyTo() {
        return inReplyTo;
    }

    public void setInReplyTo(String inReplyTo) {
        this.inReplyTo = inReplyTo;
    }

    public String getWebLink() {
        return webLink;
    }

    public void setWebLink(String webLink) {
        this.webLink = webLink;
    }

    /**
     * The Boolean flags take Boolean setters because callers pass boolean, Boolean and null.
     */
    public Boolean getDraft() {
        return draft;
    }

    public void setDraft(Boolean draft) {
        this.draft = draft;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public Boolean getDeliveryReceiptRequested() {
        return deliveryReceiptRequested;
    }

    public void setDeliveryReceiptRequested(Boolean deliveryReceiptRequested) {
        this.deliveryReceiptRequested = deliveryReceiptRequested;
    }

    public Boolean getReadReceiptRequested() {
        return readReceiptRequested;
    }

    public void setReadReceiptRequested(Boolean readReceiptRequested) {
        this.readReceiptRequested = readReceiptRequested;
    }

    public Boolean getHasAttachments() {
        return hasAttachments;
    }

    public void setHasAttachments(Boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    public Importance getImportance() {
        return importance;
    }

    public void setImportance(Importance importance) {
        this.importance = importance;
    }

    public InferenceClassification getInferenceClassification() {
        return inferenceClassification;
    }

    public void setInferenceClassification(InferenceClassification inferenceClassification) {
        this.inferenceClassification = inferenceClassification;
    }

    public Flag getFlag() {
        return flag;
    }

    public void setFlag(Flag flag) {
        this.flag = flag;
    }

    public List<MessageHeader> getInternetMessageHeaders() {
        return internetMessageHeaders;
    }

    public void setInternetMessageHeaders(List<MessageHeader> internetMessageHeaders) {
        this.internetMessageHeaders = internetMessageHeaders;
    }

    public List<ExtendedProperty> getSingleValueExtendedProperties() {
        return singleValueExtendedProperties;
    }

    public void setSingleValueExtendedProperties(List<ExtendedProperty> singleValueExtendedProperties) {
        this.singleValueExtendedProperties = singleValueExtendedProperties;
    }

    public String getImmutableId() {
        return immutableId;
    }

    public void setImmutableId(String immutableId) {
        this.immutableId = immutableId;
    }

    /**
     * A non-null map marks the entry as a deletion from a delta answer, so check it before
     * treating the other fields as item content.
     */
    public Map<String, Object> getRemoved() {
        return removed;
    }

    public void setRemoved(Map<String, Object> removed) {
        this.removed = removed;
    }

    public List<Attachment<?>> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment<?>> attachments) {
        this.attachments = attachments;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
