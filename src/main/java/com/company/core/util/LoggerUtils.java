package com.company.core.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loggers of separate concerns and log-safe forms of raw content.
 */
public final class LoggerUtils {

    private LoggerUtils() {
    }

    /**
     * A logger of its own name; debug decides whether its debug lines are wanted, which the
     * logging backend is told through the logger's level when it supports that.
     */
    public static Logger initLogger(String name, boolean debug) {
        if (debug) {
            // Only a backend that reads this system property (slf4j-simple) is affected. False
            // leaves the level as configured.
            System.setProperty("org.slf4j.simpleLogger.log." + name, "debug");
        }
        return LoggerFactory.getLogger(name);
    }

    /**
     * Base64 of a string (UTF-8) or of bytes, so content with control characters fits one log line.
     */
    public static String objectToBase64(Object value) {
        if (Objects.isNull(value)) {
            return null;
        }
        // A byte array is encoded as it is; anything else goes through String.valueOf. For
        // example, "hi" gives "aGk=".
        byte[] bytes = value instanceof byte[] ? (byte[]) value : String.valueOf(value).getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(bytes);
    }
}
