package com.company.core.log;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Renders one type of object for the job log. SessionFactory.log picks the bean whose type matches
 * the object it is given.
 */
public abstract class Log<T> {

    public abstract String toString(T item);

    /**
     * Joins the parts with " | ", showing a missing part as an empty place.
     */
    protected String concat(Object... parts) {
        // For example concat("a", null, 3) gives "a |  | 3"; no parts give "".
        return Arrays.stream(parts)
                .map(part -> Objects.isNull(part) ? "" : String.valueOf(part))
                .collect(Collectors.joining(" | "));
    }
}
