package com.company.product.util;

import com.company.product.exception.CommonException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers without checked exceptions.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Closes quietly; null is allowed. Used on paths that already handle another failure.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // A failed close is dropped so it cannot replace the failure the caller is already
            // handling.
            CommonException.ignore(e);
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String toString(InputStream in) {
        // The caller's stream is closed on success and on a read failure alike.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw CommonException.build(e);
        }
    }
}
