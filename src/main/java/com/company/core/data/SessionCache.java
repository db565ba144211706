package com.company.core.data;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values a job keeps for its whole run (request flags, the user row, change tracking state...).
 * The methods live in this non-generic class so that a raw SessionFactory reference still sees them
 * as generic methods.
 */
public class SessionCache {

    // A null value cannot be stored in a ConcurrentHashMap, so it is kept as this marker.
    private static final Object NULL = new Object();

    private final Map<Object, Object> cache = new ConcurrentHashMap<>();

    /**
     * The cached value, left in place; null when there is none.
     */
    @SuppressWarnings("unchecked")
    public <T> T peekCachedValue(Object key) {
        Object value = cache.get(key);
        return value == NULL ? null : (T) value;
    }

    /**
     * The cached value, removed from the cache; null when there is none.
     */
    @SuppressWarnings("unchecked")
    public <T> T pullCachedValue(Object key) {
        Object value = cache.remove(key);
        return value == NULL ? null : (T) value;
    }

    public void putCachedValue(Object key, Object value) {
        cache.put(key, Objects.isNull(value) ? NULL : value);
    }
}
