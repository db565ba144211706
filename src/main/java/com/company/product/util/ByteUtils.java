/*
 * Serializes one object graph into an in-memory buffer and returns its bytes.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Java serialization of objects into bytes; {@link FileUtils#read} reads them back.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    public static byte[] bytes(Object object) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(object);
        } catch (IOException e) {
            // A write failure, e.g. a non-serializable member, becomes a CommonException naming
            // the class.
            throw CommonException.build(e, "Failed to serialize %s", object == null ? null : object.getClass().getName());
        }
        // Taken after the stream closes, so its buffered data is flushed.
        return out.toByteArray();
    }
}
