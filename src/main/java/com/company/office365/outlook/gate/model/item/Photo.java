/*
 * Holds a photo's metadata as read from and written to JSON, mapping the "@odata.*" keys onto
 * fields and keeping the content type as a parsed Spring MediaType. The content type moves in and
 * out of JSON only through the setContentType/getContentType pair under one key, while the
 * MediaType itself stays out of JSON.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.springframework.http.MediaType;

public class Photo extends BaseResponse {

    private static final long serialVersionUID = -3259428241793312977L;

    @JsonProperty("@odata.context")
    private String context;

    @JsonProperty("@odata.id")
    private String urlId;

    private MediaType mediaType;

    @JsonProperty("@odata.mediaEtag")
    private String mediaEtag;

    private Integer width;
    private Integer height;

    public Photo() {
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getUrlId() {
        return urlId;
    }

    public void setUrlId(String urlId) {
        this.urlId = urlId;
    }

    @JsonIgnore
    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * Rebuilds the string from type and subtype only, so parameters are dropped:
     * "image/jpeg;charset=UTF-8" read in is written back as "image/jpeg". Returns null when no
     * media type was set.
     */
    @JsonProperty("@odata.mediaContentType")
    public String getContentType() {
        if (Objects.isNull(mediaType))
            return null;

        return String.join("/", mediaType.getType(), mediaType.getSubtype());
    }

    @JsonProperty("@odata.mediaContentType")
    public void setContentType(String contentType) {
        // A null or empty value, as StringUtils.isEmpty judges it, keeps the current media type.
        if (StringUtils.isEmpty(contentType))
            return;

        try {
            setMediaType(MediaType.valueOf(contentType));
        } catch (Exception ignored) {
            // an unparsable content type leaves the media type unchanged
        }
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaEtag() {
        return mediaEtag;
    }

    public void setMediaEtag(String mediaEtag) {
        this.mediaEtag = mediaEtag;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }
}
