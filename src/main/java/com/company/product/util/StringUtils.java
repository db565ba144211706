package com.company.product.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null and "".
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean notEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * The default for an empty value, otherwise the value cut to maxLength characters so it fits
     * its column.
     */
    public static String correctValue(String value, String defaultValue, int maxLength) {
        if (isEmpty(value)) {
            return defaultValue;
        }
        // Length counts UTF-16 chars, e.g. ("abcdef", "x", 4) gives "abcd", and a cut can split a
        // surrogate pair. maxLength must not be negative, or substring throws.
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    /**
     * Strips surrounding white space (e.g. from an id typed or pasted by a user); null stays null.
     */
    public static String correctSpace(String value) {
        // strip also removes Unicode white space that trim keeps.
        return value == null ? null : value.strip();
    }

    /**
     * Names an item in a log or skip message: "name (id)", or whichever part is not empty.
     */
    public static String getDetails(String name, String id) {
        if (isEmpty(name)) {
            // With both parts empty the result is "".
            return valueOrEmpty(id);
        }
        if (isEmpty(id)) {
            return name;
        }
        return name + " (" + id + ")";
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * A random uuid without dashes, usable as a file name.
     */
    public static String glueUuid() {
        return uuid().replace("-", "");
    }

    /**
     * wrapper + value + wrapper, e.g. "%" around a LIKE pattern.
     */
    public static String wrap(String value, String wrapper) {
        // A null value or wrapper is written as "null".
        return wrapper + value + wrapper;
    }

    public static String wrapRoundBrackets(Object value) {
        return "(" + value + ")";
    }

    public static String wrapSquareBrackets(Object value) {
        return "[" + value + "]";
    }

    /**
     * URL-decodes (UTF-8) a value; null stays null.
     */
    public static String decode(String value) {
        // "+" decodes to a space; a malformed "%" escape throws IllegalArgumentException.
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /**
     * Joins the non-empty parts with "/", e.g. ("users", id, "calendars") gives
     * "users/{id}/calendars".
     */
    public static String joinPath(String... parts) {
        // Null parts are dropped as well as empty ones, so no "//" appears.
        return Arrays.stream(parts).filter(StringUtils::notEmpty).collect(Collectors.joining("/"));
    }

    /**
     * A 64-bit hash (FNV-1a over the UTF-16 chars) of the value, used as a compact cache key; it
     * is not a number parse.
     */
    public static long convertToLong(String value) {
        // Overflow wraps modulo 2^64, which the FNV arithmetic expects. Equal strings always give
        // equal keys, but different strings can collide; null throws NullPointerException.
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < value.length(); i++) {
            hash ^= value.charAt(i);
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }
}
