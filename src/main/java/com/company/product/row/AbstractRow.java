package com.company.product.row;

import com.company.product.exception.CommonException;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Value storage shared by every row class: a fixed-length array indexed by column position. The
 * subclasses supply the table metadata and typed accessors.
 */
public abstract class AbstractRow implements Row {

    private static final long serialVersionUID = -2851606446716221503L;

    /**
     * Position of the internal id in every row class (PRIMARY_INDEXES is always {0}).
     */
    private static final int ID_INDEX = 0;

    /**
     * Separator between table name and id in a vid. Vids are joined with "/" into UI paths, so
     * the separator must not be "/"; generated ids contain digits and letters only. RowUtils
     * splits vids on the same character.
     */
    private static final char VID_SEPARATOR = ':';

    /**
     * Width of the numeric part of a generated id. Zero padding to a fixed width makes string
     * order equal numeric order, which the MAX(id) ... GROUP BY queries rely on to find the
     * newest row; 19 digits hold any positive long.
     */
    private static final String ID_FORMAT = "%019d";

    /**
     * Last numeric id handed out in this JVM. The next one is max(last + 1, now in microseconds),
     * so ids never repeat and keep growing across restarts as long as the clock does.
     */
    private static final AtomicLong LAST_ID = new AtomicLong();

    private final Object[] values;

    /**
     * The array is kept as given, not copied. Its length fixes the number of columns, and every
     * setter writes into it.
     */
    protected AbstractRow(Object[] values) {
        this.values = values;
    }

    @Override
    public String getId() {
        return getGenericColumnValue(ID_INDEX);
    }

    @Override
    public Object getColumnValue(int index) {
        return values[index];
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getGenericColumnValue(int index) {
        Object value = values[index];
        // Typed getters must not fail on the marker (e.g. a fake folder with NULL_VALUE as id).
        return value == NULL_VALUE ? null : (T) value;
    }

    @Override
    public void setColumnValue(int index, Object value) {
        values[index] = value;
    }

    @Override
    public void setColumnValue(IndexDefinition definition, Object value) {
        IndexDefinition[] definitions = getCommonIndexes();
        for (int i = 0; i < definitions.length; i++) {
            // Enum constants compare by identity. When more than one column has the role, the
            // first one is used.
            if (definitions[i] == definition) {
                values[i] = value;
                return;
            }
        }
        throw CommonException.build("Table \"%s\" has no %s column", getTableName(), definition);
    }

    @Override
    public void setColumnValue(String columnName, Object value) {
        String[] names = getColumnNames();
        for (int i = 0; i < names.length; i++) {
            // Matched case-sensitively; the first equal name is used.
            if (names[i].equals(columnName)) {
                values[i] = value;
                return;
            }
        }
        throw CommonException.build("Table \"%s\" has no column \"%s\"", getTableName(), columnName);
    }

    @Override
    public boolean hasValue(int index) {
        return values[index] != null;
    }

    @Override
    public String toVid() {
        // A filter row may hold a list or NULL_VALUE in column 0; only a real id makes a vid.
        Object id = values[ID_INDEX];
        return id instanceof String ? getTableName() + VID_SEPARATOR + id : null;
    }

    @Override
    public void generateId(Object sessionFactory) {
        // Milliseconds scaled to microseconds. For example, 1700000000000 ms gives
        // 1700000000000000, formatted as "0001700000000000000" and followed by the table's suffix.
        long now = System.currentTimeMillis() * 1000L;
        // Atomic, so concurrent calls in this JVM never get the same number. When ids are asked
        // for faster than one per microsecond, numbers run ahead of the clock.
        long next = LAST_ID.updateAndGet(last -> Math.max(last + 1, now));
        values[ID_INDEX] = String.format(ID_FORMAT, next) + getIdSuffix();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // deepEquals compares array values (and arrays nested in them) by content, not by
        // reference.
        return Arrays.deepEquals(values, ((AbstractRow) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(values);
    }

    @Override
    public String toString() {
        String[] names = getColumnNames();
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('{');
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // A value beyond the known names is labelled by its position.
            sb.append(i < names.length ? names[i] : String.valueOf(i)).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
