package com.company.product.util;

import com.company.product.exception.CommonException;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * Defaults for missing values.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * Runs a reader that may fail (e.g. an EWS property getter throwing a checked exception for a
     * property that was not loaded) and returns the default when it fails or yields null.
     */
    public static <T> T readValue(Callable<T> reader, T defaultValue) {
        try {
            T value = reader.call();
            return value == null ? defaultValue : value;
        } catch (Exception e) {
            // Any Exception, unchecked ones included, falls back to the default; Errors still
            // propagate.
            CommonException.ignore(e);
            return defaultValue;
        }
    }

    public static <T> T valueOrDefault(T value, T defaultValue) {
        return value == null ? defaultValue : value;
    }

    /**
     * As {@link #valueOrDefault(Object, Object)}, but the default is only made when needed.
     */
    public static <T> T valueOrDefault(T value, Supplier<? extends T> defaultValue) {
        return value == null ? defaultValue.get() : value;
    }

    public static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    public static <T> List<T> valueOrEmpty(List<T> value) {
        // The shared immutable empty list: callers must not add to the result when the input was
        // null.
        return value == null ? Collections.emptyList() : value;
    }

    /**
     * True when a service error message says a maximum number (of items, recipients, ...) was
     * exceeded.
     */
    public static boolean isContainingMaxNumber(String message) {
        if (message == null) {
            return false;
        }
        // Locale.ROOT keeps the lower-casing independent of the JVM's default locale.
        String text = message.toLowerCase(Locale.ROOT);
        return text.contains("maximum number") || text.contains("max number");
    }
}
