package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The attachment announced by createUploadSession (wrapped in LargeAttachmentRequest):
 * {"attachmentType": "file", "name": ..., "size": ...}.
 */
public class LargeAttachmentItem {

    /**
     * Named type in Java but written as "attachmentType"; the file kind is "file".
     */
    @JsonProperty("attachmentType")
    private String type;

    private String name;

    /**
     * The total number of bytes that will be uploaded.
     */
    private long size;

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

    public long getSize() {
        return size;
    }

    /**
     * Primitive, so an unset size stays 0 and is never null.
     */
    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
