package com.company.product.util;

import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Clock and timestamp helpers. A Timestamp is handled as an instant throughout: rows, DTOs and
 * checksums all hold the same instant whatever the source (EWS or MS Graph).
 */
public final class DatetimeUtils {

    /**
     * The "unknown" time (the epoch), stored where a NOT NULL time column has no value.
     */
    private static final long DEFAULT_MILLIS = 0L;

    private DatetimeUtils() {
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public static Timestamp now() {
        return new Timestamp(nowMillis());
    }

    /**
     * A new instance each time, since Timestamp is mutable.
     */
    public static Timestamp def() {
        return new Timestamp(DEFAULT_MILLIS);
    }

    /**
     * A copy of the same instant in millisecond precision, independent of the caller's (often
     * reused) Date object; null stays null.
     */
    public static Timestamp getUtcDateTime(Timestamp timestamp) {
        // A new object, so later changes to the caller's Timestamp do not reach the copy.
        return timestamp == null ? null : new Timestamp(timestamp.getTime());
    }

    /**
     * A DTO time as stored in a row: the same instant, or {@link #def()} when the service sent no
     * value (e.g. a draft's sent time), since the row's time columns are NOT NULL.
     */
    public static Timestamp getDateTimeZone(Timestamp timestamp) {
        // Null becomes the epoch, so a stored time is never null, but a missing time and a real
        // epoch value then look the same.
        return timestamp == null ? def() : getUtcDateTime(timestamp);
    }

    /**
     * Formats in the JVM's time zone; null gives null.
     */
    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat is made per call because its instances are not thread-safe.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Epoch millis of a value read in the JVM's time zone.
     */
    public static long parse(String value, String pattern) {
        try {
            // Text after the matched part is ignored; only a value whose beginning does not fit
            // the pattern gives ParseException.
            return new SimpleDateFormat(pattern).parse(value).getTime();
        } catch (ParseException e) {
            throw CommonException.newBuilder()
                    .setCode(ExceptionCode.PARSE)
                    .setMessage("Cannot parse \"%s\" as \"%s\"", value, pattern)
                    .setCause(e)
                    .build();
        }
    }
}
