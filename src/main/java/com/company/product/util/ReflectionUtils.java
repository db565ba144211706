package com.company.product.util;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Reflection helpers.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * "ClassName[field=value,...]" from the object's fields, for DTO toString methods.
     */
    public static String asString(Object object) {
        // Gives the simple class name and no hash code; superclass fields are included, while
        // static and transient fields are left out.
        return ReflectionToStringBuilder.toString(object, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
