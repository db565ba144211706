package com.company.product.util;

import java.util.Locale;

/**
 * Human-readable durations and sizes for logs.
 */
public final class ConverterUtils {

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    private ConverterUtils() {
    }

    /**
     * E.g. 3723456 gives "1h 02m 03.456s", 4500 gives "4.500s".
     */
    public static String formatTime(long millis) {
        String sign = millis < 0 ? "-" : "";
        long value = Math.abs(millis);
        long hours = value / Constants.MILLIS_IN_HOUR;
        // Take the remainder first, then divide: 3723456 % 3600000 = 123456, and 123456 / 60000 =
        // 2 minutes.
        long minutes = value % Constants.MILLIS_IN_HOUR / Constants.MILLIS_IN_MINUTE;
        long seconds = value % Constants.MILLIS_IN_MINUTE / Constants.MILLIS_IN_SECOND;
        long rest = value % Constants.MILLIS_IN_SECOND;
        // Larger units appear only when they are non-zero, so 59999 gives "59.999s" and 60000
        // gives "1m 00.000s".
        if (hours > 0) {
            return String.format(Locale.ROOT, "%s%dh %02dm %02d.%03ds", sign, hours, minutes, seconds, rest);
        }
        if (minutes > 0) {
            return String.format(Locale.ROOT, "%s%dm %02d.%03ds", sign, minutes, seconds, rest);
        }
        return String.format(Locale.ROOT, "%s%d.%03ds", sign, seconds, rest);
    }

    /**
     * E.g. 1572864 gives "1.50 MB"; below 1 KB the bytes are shown as they are.
     */
    public static String formatSize(long bytes) {
        long value = Math.abs(bytes);
        int unit = 0;
        double scaled = value;
        // Stops at PB instead of indexing past the array, so very large values show as more than
        // 1024 PB.
        while (scaled >= 1024 && unit < SIZE_UNITS.length - 1) {
            scaled /= 1024;
            unit++;
        }
        String sign = bytes < 0 ? "-" : "";
        if (unit == 0) {
            // Whole bytes get no decimals, e.g. 1023 gives "1023 B".
            return sign + value + " B";
        }
        // Locale.ROOT keeps "." as the decimal separator whatever the JVM locale.
        return String.format(Locale.ROOT, "%s%.2f %s", sign, scaled, SIZE_UNITS[unit]);
    }

    /**
     * The readable size followed by the exact byte count, e.g. "1.50 MB (1572864 bytes)".
     */
    public static String formatExtendedSize(long bytes) {
        return formatSize(bytes) + " (" + bytes + " bytes)";
    }
}
