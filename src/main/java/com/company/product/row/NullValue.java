package com.company.product.row;

/**
 * The single instance behind {@link Row#NULL_VALUE}. An enum keeps the marker a singleton even
 * after a row holding it is serialized and read back, so identity comparison stays valid.
 */
enum NullValue {
    INSTANCE;

    @Override
    public String toString() {
        // Printed as NULL in row dumps and log messages.
        return "NULL";
    }
}
