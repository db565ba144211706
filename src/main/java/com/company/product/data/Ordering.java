package com.company.product.data;

/**
 * Direction of a select's ORDER BY clause.
 */
public enum Ordering {
    /**
     * A null Ordering in DaoCriteria is read as ASC.
     */
    ASC,
    DESC
}
