package com.company.product.util;

import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.fasterxml.jackson.annotation.JsonValue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.IntStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * SQL generation, parameter binding, result mapping, checksums and virtual ids for rows.
 * <p>
 * SQL is written for H2 with double-quoted, case-sensitive identifiers ("OutlookMessages",
 * "MessageId"), and every parameter is named after its column (":MessageId"), so a select
 * produced here and the parameters from {@link #mapSqlParameters(Row)} always agree.
 * <p>
 * Enum values are stored as their {@code @JsonValue} code (a char code as a one-character
 * string), MediaType as its text.
 */
public final class RowUtils {

    /**
     * Ends every generated statement. Callers drop exactly one trailing character before they
     * splice a select into another one as a subquery, so nothing may follow it.
     */
    private static final String TERMINATOR = ";";

    /**
     * Between table name and id in a vid: "OutlookFolders:0001712345678901234OF". Must match
     * the separator AbstractRow.toVid writes.
     */
    private static final char VID_SEPARATOR = ':';

    /**
     * Checksum input: each value followed by a unit separator; null has a marker of its own, so
     * (a, null), (null, a) and ("", null) all differ.
     */
    private static final String CHECKSUM_SEPARATOR = "\u001F";
    private static final String CHECKSUM_NULL = "\u0000";

    /**
     * An empty row per row class, read for its metadata only (column count, table name).
     */
    private static final ClassValue<Row> PROTOTYPES = new ClassValue<>() {
        @Override
        protected Row computeValue(Class<?> type) {
            try {
                return (Row) type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw CommonException.build(e, "Cannot create an empty %s", type.getName());
            }
        }
    };

    /**
     * The {@code @JsonValue} accessor of an enum class, or null when it has none (then the
     * constant's name is its code).
     */
    private static final ClassValue<Method> ENUM_CODE_METHODS = new ClassValue<>() {
        @Override
        protected Method computeValue(Class<?> type) {
            for (Method method : type.getMethods()) {
                if (method.isAnnotationPresent(JsonValue.class) && method.getParameterCount() == 0) {
                    return method;
                }
            }
            return null;
        }
    };

    private RowUtils() {
    }

    /**
     * A column mask of the row class, true at the given positions; all false without positions
     * (which as order columns means "no ORDER BY").
     */
    public static boolean[] buildColumns(Class<? extends Row> rowClass, int... indexes) {
        return buildColumns(PROTOTYPES.get(rowClass), indexes);
    }

    public static boolean[] buildColumns(Row row, int... indexes) {
        boolean[] columns = new boolean[row.getColumnNames().length];
        for (int index : indexes) {
            columns[index] = true;
        }
        return columns;
    }

    /**
     * True only at the given positions whose column holds a value, so an unset column widens a
     * filter instead of matching on null.
     */
    public static boolean[] buildColumnsHavingValue(Row row, int... indexes) {
        boolean[] columns = new boolean[row.getColumnNames().length];
        for (int index : indexes) {
            columns[index] = row.getColumnValue(index) != null;
        }
        return columns;
    }

    /**
     * A SELECT over the row's table, ending with ";" and nothing after it.
     * <ul>
     * <li>Select list: COUNT(col) for count columns and MAX(col) for max columns, and then nothing
     * else (the results are read as a single value); otherwise the out columns, or all columns.</li>
     * <li>WHERE: one predicate per filter column (by default every column holding a value),
     * joined by AND: a Collection gives "col IN (:col)", a Condition "col &lt;&gt; :col" or
     * "col NOT IN (:col)", {@link Row#NULL_VALUE} "col IS NULL", anything else "col = :col".</li>
     * <li>GROUP BY the group columns.</li>
     * <li>ORDER BY the order columns, each in the criteria's direction; an empty set gives no
     * ORDER BY; unset, the primary key columns are used unless the select aggregates.</li>
     * <li>OFFSET n ROWS / FETCH NEXT n ROWS ONLY from the criteria's offset and limit.</li>
     * </ul>
     * Example: SELECT MAX("MessageId") FROM "OutlookMessages" WHERE "PointId" IN (:PointId) AND
     * "FolderId" = :FolderId GROUP BY "ExternalMessageId";
     */
    public static String createSelect(Row filter, DaoCriteria criteria) {
        String[] names = filter.getColumnNames();
        boolean aggregate = any(criteria.getCountColumns()) || any(criteria.getMaxColumns());

        StringJoiner select = new StringJoiner(", ");
        if (aggregate) {
            for (int i : indexes(criteria.getCountColumns())) {
                select.add("COUNT(" + quote(names[i]) + ")");
            }
            for (int i : indexes(criteria.getMaxColumns())) {
                select.add("MAX(" + quote(names[i]) + ")");
            }
        } else if (any(criteria.getOutColumns())) {
            for (int i : indexes(criteria.getOutColumns())) {
                select.add(quote(names[i]));
            }
        } else {
            for (String name : names) {
                select.add(quote(name));
            }
        }

        StringBuilder sql = new StringBuilder("SELECT ").append(select)
                .append(" FROM ").append(quote(filter.getTableName()));

        boolean[] filterColumns = criteria.getFilterColumns();
        if (filterColumns == null) {
            filterColumns = new boolean[names.length];
            for (int i = 0; i < names.length; i++) {
                filterColumns[i] = filter.getColumnValue(i) != null;
            }
        }
        StringJoiner where = new StringJoiner(" AND ");
        for (int i : indexes(filterColumns)) {
            where.add(predicate(names[i], filter.getColumnValue(i)));
        }
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }

        if (any(criteria.getGroupColumns())) {
            StringJoiner group = new StringJoiner(", ");
            for (int i : indexes(criteria.getGroupColumns())) {
                group.add(quote(names[i]));
            }
            sql.append(" GROUP BY ").append(group);
        }

        int[] orderColumns = criteria.getOrderColumns();
        if (orderColumns == null) {
            orderColumns = aggregate ? new int[0] : filter.getPrimaryIndexes();
        }
        if (orderColumns.length > 0) {
            String direction = criteria.getOrder() == Ordering.DESC ? " DESC" : " ASC";
            StringJoiner order = new StringJoiner(", ");
            for (int i : orderColumns) {
                order.add(quote(names[i]) + direction);
            }
            sql.append(" ORDER BY ").append(order);
        }

        if (criteria.getOffset() != null) {
            sql.append(" OFFSET ").append(criteria.getOffset()).append(" ROWS");
        }
        if (criteria.getLimit() != null) {
            sql.append(" FETCH NEXT ").append(criteria.getLimit()).append(" ROWS ONLY");
        }
        return sql.append(TERMINATOR).toString();
    }

    /**
     * One parameter per column, named as the column, in its stored form and with the column's
     * SQL type: enums as their code, Conditions unwrapped, collections element by element,
     * {@link Row#NULL_VALUE} and unset columns as a typed null (so an INSERT can bind every
     * column from it).
     */
    public static MapSqlParameterSource mapSqlParameters(Row row) {
        String[] names = row.getColumnNames();
        JDBCType[] types = row.getColumnTypes();
        MapSqlParameterSource params = new MapSqlParameterSource();
        for (int i = 0; i < names.length; i++) {
            params.addValue(names[i], toStoredValue(row.getColumnValue(i)), types[i].getVendorTypeNumber());
        }
        return params;
    }

    /**
     * Maps each result row into a new instance of the empty row's class. Only the result
     * columns whose label names a column of the row are read (exact name first, then ignoring
     * case, for unquoted identifiers in hand-written scripts); the other columns stay null, so
     * selects of a few columns map as well.
     */
    public static <T extends Row> RowMapper<T> createMapper(T emptyRow) {
        String[] names = emptyRow.getColumnNames();
        Class<?>[] classes = emptyRow.getClasses();
        return (rs, rowNum) -> {
            @SuppressWarnings("unchecked")
            T row = (T) emptyRow.newInstance();
            ResultSetMetaData meta = rs.getMetaData();
            for (int column = 1; column <= meta.getColumnCount(); column++) {
                int index = indexOf(names, meta.getColumnLabel(column));
                if (index >= 0) {
                    row.setColumnValue(index, readColumn(rs, column, classes[index]));
                }
            }
            return row;
        };
    }

    /**
     * SHA-1 (hex) over the given columns in the given order. Stored in repositories and compared
     * on every incremental run, so the input format (value text, separator, null marker) must
     * never change: enums as their code, times as epoch millis, anything else as its toString.
     */
    public static String checksum(Row row, int... indexes) {
        StringBuilder input = new StringBuilder();
        for (int index : indexes) {
            input.append(checksumText(row.getColumnValue(index))).append(CHECKSUM_SEPARATOR);
        }
        return DigestUtils.sha1Hex(input.toString());
    }

    /**
     * True if some row of the list equals the row on all the given columns.
     */
    public static <T extends Row> boolean contains(List<T> rows, T row, int... indexes) {
        return search(rows, row, indexes) != null;
    }

    /**
     * The first row of the list that equals the row on all the given columns, or null.
     */
    public static <T extends Row> T search(List<T> rows, T row, int... indexes) {
        for (T candidate : rows) {
            boolean same = true;
            for (int index : indexes) {
                if (!Objects.equals(candidate.getColumnValue(index), row.getColumnValue(index))) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * True for "Prefix:id" with both parts non-empty; false for null.
     */
    public static boolean isVid(String value) {
        if (value == null) {
            return false;
        }
        int separator = value.indexOf(VID_SEPARATOR);
        return separator > 0 && separator < value.length() - 1;
    }

    /**
     * The table name of a vid; null for null or a plain id.
     */
    public static String getVidPrefix(String value) {
        return isVid(value) ? value.substring(0, value.indexOf(VID_SEPARATOR)) : null;
    }

    /**
     * The row id of a vid; a plain id (no prefix) is returned as it is, null as null.
     */
    public static String getVidId(String value) {
        return isVid(value) ? value.substring(value.indexOf(VID_SEPARATOR) + 1) : value;
    }

    /**
     * Throws when the value is not a vid of the row class's table.
     */
    public static void validVid(Class<? extends Row> rowClass, String vid) {
        String tableName = PROTOTYPES.get(rowClass).getTableName();
        if (!Objects.equals(tableName, getVidPrefix(vid))) {
            throw CommonException.newBuilder()
                    .setCode(ExceptionCode.NOT_SUPPORTED)
                    .setMessage("\"%s\" is not an id of %s", vid, tableName)
                    .build();
        }
    }

    /**
     * Logs at debug level the given columns whose checksum text differs between the stored and
     * the received row, i.e. why their checksums differ.
     */
    public static void logDifference(Logger logger, Row existing, Row received, int... indexes) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        String[] names = existing.getColumnNames();
        for (int index : indexes) {
            Object stored = existing.getColumnValue(index);
            Object fresh = received.getColumnValue(index);
            if (!checksumText(stored).equals(checksumText(fresh))) {
                logger.debug("Column \"{}\" of {} differs: stored \"{}\", received \"{}\"",
                        names[index], existing.getTableName(), stored, fresh);
            }
        }
    }

    private static String predicate(String columnName, Object value) {
        String column = quote(columnName);
        String parameter = ":" + columnName;
        if (value instanceof Condition condition) {
            Object excluded = condition.getValue();
            if (excluded instanceof Collection) {
                return column + " NOT IN (" + parameter + ")";
            }
            if (excluded == Row.NULL_VALUE) {
                return column + " IS NOT NULL";
            }
            return column + " <> " + parameter;
        }
        if (value instanceof Collection) {
            return column + " IN (" + parameter + ")";
        }
        if (value == Row.NULL_VALUE) {
            return column + " IS NULL";
        }
        return column + " = " + parameter;
    }

    private static Object toStoredValue(Object value) {
        if (value == null || value == Row.NULL_VALUE) {
            return null;
        }
        if (value instanceof Condition condition) {
            return toStoredValue(condition.getValue());
        }
        if (value instanceof Collection<?> collection) {
            List<Object> stored = new ArrayList<>(collection.size());
            for (Object item : collection) {
                stored.add(toStoredValue(item));
            }
            return stored;
        }
        if (value instanceof Enum<?> constant) {
            return enumCode(constant);
        }
        if (value instanceof Character || value instanceof MediaType) {
            return value.toString();
        }
        return value;
    }

    /**
     * The stored code of an enum constant: its {@code @JsonValue}, a char as a one-character
     * string, or the constant's name when the enum has no {@code @JsonValue}.
     */
    private static String enumCode(Enum<?> constant) {
        Method method = ENUM_CODE_METHODS.get(constant.getDeclaringClass());
        if (method == null) {
            return constant.name();
        }
        try {
            return String.valueOf(method.invoke(constant));
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw CommonException.build(e, "Cannot read the code of %s", constant);
        }
    }

    private static Object readColumn(ResultSet rs, int column, Class<?> type) throws SQLException {
        if (type == String.class) {
            return rs.getString(column);
        }
        if (type == Timestamp.class) {
            return rs.getTimestamp(column);
        }
        if (type == Long.class || type == long.class) {
            long value = rs.getLong(column);
            return rs.wasNull() ? null : value;
        }
        if (type == Integer.class || type == int.class) {
            int value = rs.getInt(column);
            return rs.wasNull() ? null : value;
        }
        if (type == Boolean.class || type == boolean.class) {
            boolean value = rs.getBoolean(column);
            return rs.wasNull() ? null : value;
        }
        if (type == MediaType.class) {
            String value = rs.getString(column);
            return value == null ? null : MediaType.parseMediaType(value);
        }
        if (type.isEnum()) {
            return enumOf(type, rs.getString(column));
        }
        return rs.getObject(column, type);
    }

    private static Object enumOf(Class<?> type, String code) {
        if (code == null) {
            return null;
        }
        // A CHAR(n) column pads with blanks.
        String trimmed = code.stripTrailing();
        for (Object constant : type.getEnumConstants()) {
            if (enumCode((Enum<?>) constant).equals(trimmed)) {
                return constant;
            }
        }
        throw CommonException.newBuilder()
                .setCode(ExceptionCode.CONVERT)
                .setMessage("Unknown %s code \"%s\"", type.getSimpleName(), code)
                .build();
    }

    private static String checksumText(Object value) {
        if (value == null || value == Row.NULL_VALUE) {
            return CHECKSUM_NULL;
        }
        if (value instanceof Enum<?> constant) {
            return enumCode(constant);
        }
        if (value instanceof Date date) {
            return Long.toString(date.getTime());
        }
        return value.toString();
    }

    private static int indexOf(String[] names, String label) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(label)) {
                return i;
            }
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(label)) {
                return i;
            }
        }
        return -1;
    }

    private static String quote(String identifier) {
        return '"' + identifier + '"';
    }

    private static boolean any(boolean[] mask) {
        return mask != null && ArrayUtils.search(mask, true);
    }

    private static int[] indexes(boolean[] mask) {
        if (mask == null) {
            return new int[0];
        }
        return IntStream.range(0, mask.length).filter(i -> mask[i]).toArray();
    }
}
