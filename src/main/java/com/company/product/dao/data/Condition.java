package com.company.product.dao.data;

import java.io.Serializable;
import java.util.Objects;

/**
 * A filter value meaning exclusion: a column holding a Condition selects the rows whose value is
 * not the wrapped one ("col &lt;&gt; v"), or not in the wrapped collection ("col NOT IN (...)").
 */
public final class Condition implements Serializable {

    private static final long serialVersionUID = -3188340547950215465L;

    /**
     * May be a single value, a Collection (rendered as NOT IN) or Row.NULL_VALUE (rendered as IS
     * NOT NULL).
     */
    private final Object value;

    private Condition(Object value) {
        this.value = value;
    }

    public static Condition create(Object value) {
        return new Condition(value);
    }

    /**
     * The excluded value, bound under the column's name.
     */
    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // Compared by the wrapped value, so rows holding equal conditions are equal too.
        return o instanceof Condition && Objects.equals(value, ((Condition) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        // Log form only, e.g. "NOT 5".
        return "NOT " + value;
    }
}
