package com.company.core.util;

import com.company.product.row.Row;

/**
 * A row waiting to be saved, with the serialized content that goes to its blob and that content's
 * size.
 */
public abstract class AbstractWrapper<R extends Row> {

    private R item;
    private byte[] blob;
    /**
     * Kept apart from the blob so the size is still known after setBlob(null) has freed the
     * content.
     */
    private long size;

    public R getItem() {
        return item;
    }

    public void setItem(R item) {
        this.item = item;
    }

    public byte[] getBlob() {
        return blob;
    }

    /**
     * Null frees the content once it has been saved.
     */
    public void setBlob(byte[] blob) {
        this.blob = blob;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
