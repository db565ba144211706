package com.company.product.api.plugin.features.itemrestore.data;

/**
 * What a restore does when the target already holds the item.
 */
public enum OverwriteBehaviour {
    /**
     * Each value applies only to an item already present at the target.
     */
    SKIP,
    OVERWRITE,
    RENAME
}
