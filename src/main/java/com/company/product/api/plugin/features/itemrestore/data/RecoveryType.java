package com.company.product.api.plugin.features.itemrestore.data;

/**
 * Where restored items go: their original place, a chosen place, or out of the product.
 */
public enum RecoveryType {
    ORIGINAL,
    /**
     * CUSTOM needs a chosen target; ORIGINAL reuses each item's own place.
     */
    CUSTOM,
    EXPORT
}
