package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;
import com.company.product.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;
import java.util.Objects;

import org.springframework.http.MediaType;

/**
 * A Graph file, item or reference attachment, told apart by the "@odata.type" string. T is the
 * embedded item of an item attachment (a Message). The content type is held as a parsed
 * MediaType and JSON only sees it as the string "contentType", as in Photo.
 */
public class Attachment<T> extends BaseResponse {

    /**
     * Kept fixed so serialized attachments stay readable; a new value makes older stored copies
     * fail to deserialize.
     */
    private static final long serialVersionUID = -6120370565513305431L;

    /**
     * "#microsoft.graph.fileAttachment", "#microsoft.graph.itemAttachment" or
     * "#microsoft.graph.referenceAttachment".
     */
    @JsonProperty("@odata.type")
    private String type;

    private String name;

    /**
     * Jackson skips this property both ways because its getter is ignored; JSON reaches it only
     * through contentType.
     */
    private MediaType mediaType;

    /**
     * Boxed so an absent size stays null instead of reading as zero.
     */
    private Long size;

    /**
     * Primitive, so an absent isInline reads as false and is never null.
     */
    @JsonProperty("isInline")
    private boolean inline;

    /**
     * Written as an ISO-8601 string in UTC; a value read as 10:00+02:00 goes out as 08:00 UTC.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, timezone = "UTC")
    private Timestamp lastModifiedDateTime;

    private String contentId;

    private String contentLocation;

    /**
     * The file content in base64, as Graph sends it for file attachments.
     */
    private String contentBytes;

    /**
     * Raw bytes of a part too large to carry as base64; never part of the JSON.
     */
    @JsonIgnore
    private byte[] rawContent;

    /**
     * Read through a wildcard such as Message's Attachment<?>, Jackson has no class for T and
     * builds plain maps.
     */
    private T item;

    private String sourceUrl;

    private String thumbnailUrl;

    private String previewUrl;

    /**
     * Filled only for reference attachments, like permission below.
     */
    private ReferenceAttachmentProvider providerType;

    private ReferenceAttachmentPermission permission;

    /**
     * Only reference attachments have this key, and Graph rejects it on the other kinds, so the
     * default false is left out of the JSON.
     */
    @JsonProperty("isFolder")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private boolean folder;

    /**
     * Jackson builds instances through this no-argument constructor; keep it if another
     * constructor is added.
     */
    public Attachment() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Hidden from JSON so the media type appears only once, through the string content type
     * property.
     */
    @JsonIgnore
    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Writes only type and subtype, so parameters such as "; name=a.pdf" are dropped. Returns null
     * while no media type is set.
     */
    @JsonProperty("contentType")
    public String getContentType() {
        if (Objects.isNull(mediaType))
            return null;

        // E.g. a media type parsed from "text/plain;charset=UTF-8" writes "text/plain".
        return String.join("/", mediaType.getType(), mediaType.getSubtype());
    }

    /**
     * Null or empty input keeps the current media type. A value replaces it only if
     * MediaType.valueOf can parse it.
     */
    @JsonProperty("contentType")
    public void setContentType(String contentType) {
        if (StringUtils.isEmpty(contentType))
            return;

        try {
            // A bare "pdf" has no slash and fails to parse, so an earlier application/pdf stays in
            // place.
            setMediaType(MediaType.valueOf(contentType));
        } catch (Exception ignored) {
            // an unparsable content type leaves the media type unchanged
        }
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public boolean isInline() {
        return inline;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }

    public Timestamp getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public void setLastModifiedDateTime(Timestamp lastModifiedDateTime) {
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public void setContentLocation(String contentLocation) {
        this.contentLocation = contentLocation;
    }

    public String getContentBytes() {
        return contentBytes;
    }

    public void setContentBytes(String contentBytes) {
        this.contentBytes = contentBytes;
    }

    @JsonIgnore
    public byte[] getRawContent() {
        // Returns the held array, not a copy, so a caller's change to it shows here too.
        return rawContent;
    }

    @JsonIgnore
    public void setRawContent(byte[] rawContent) {
        // Stores the caller's array itself; later changes to that array alter this attachment.
        this.rawContent = rawContent;
    }

    public T getItem() {
        return item;
    }

    public void setItem(T item) {
        this.item = item;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public ReferenceAttachmentProvider getProviderType() {
        return providerType;
    }

    public void setProviderType(ReferenceAttachmentProvider providerType) {
        this.providerType = providerType;
    }

    public ReferenceAttachmentPermission getPermission() {
        return permission;
    }

    public void setPermission(ReferenceAttachmentPermission permission) {
        this.permission = permission;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
