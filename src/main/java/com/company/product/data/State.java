package com.company.product.data;

import java.util.HashMap;
import java.util.Map;

/**
 * A small typed key/value bag, e.g. for timing counters handed back from a worker.
 */
public class State {

    private final Map<String, Object> values = new HashMap<>();

    public void addState(String key, Object value) {
        values.put(key, value);
    }

    /**
     * Reads a value as the given type; primitive classes are read as their wrapper, and numbers
     * are widened or narrowed (an int stored, a long asked). Missing keys give the default.
     */
    @SuppressWarnings("unchecked")
    public <T> T getState(String key, Class<T> type, T defaultValue) {
        Object value = values.get(key);
        // A key stored with a null value reads the same as a missing key.
        if (value == null) {
            return defaultValue;
        }
        // Only long and int targets are converted. Narrowing keeps the low bits: a stored
        // 5000000000L read as int gives 705032704.
        if (value instanceof Number number) {
            if (type == long.class || type == Long.class) {
                return (T) Long.valueOf(number.longValue());
            }
            if (type == int.class || type == Integer.class) {
                return (T) Integer.valueOf(number.intValue());
            }
        }
        // Any other type is an unchecked cast, so a mismatch fails later, where the caller uses
        // the value.
        return (T) value;
    }
}
