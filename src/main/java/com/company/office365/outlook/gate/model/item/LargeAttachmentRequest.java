/*
 * Request wrapper that nests a large-attachment item under one key.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LargeAttachmentRequest {

    /**
     * The capitalized "AttachmentItem" key comes only from this annotation. The field name alone
     * would give "item".
     */
    @JsonProperty("AttachmentItem")
    private LargeAttachmentItem item;

    /**
     * Sets the item at construction, since the wrapper exists only to carry it.
     */
    public LargeAttachmentRequest(LargeAttachmentItem item) {
        this.item = item;
    }

    public LargeAttachmentItem getItem() {
        return item;
    }

    public void setItem(LargeAttachmentItem item) {
        this.item = item;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
