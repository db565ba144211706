package com.company.product.util;

import com.company.product.exception.CommonException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.nio.file.Files;

/**
 * Reading files without checked exceptions.
 */
public final class FileUtils {

    /**
     * The classes that objects written by {@link ByteUtils#bytes} are made of: the JDK's, the
     * module's own and a photo's media type. A stream holding any other class is refused.
     */
    public static final ObjectInputFilter OBJECT_FILTER = ObjectInputFilter.Config.createFilter("java.**;com.company.**;"
            + "org.springframework.http.MediaType;org.springframework.util.MimeType;org.springframework.util.LinkedCaseInsensitiveMap*;!*");

    private FileUtils() {
    }

    /**
     * Reads an object written by {@link ByteUtils#bytes}.
     */
    public static Object read(File file) {
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()));
             ObjectInputStream ois = new ObjectInputStream(in)) {
            ois.setObjectInputFilter(OBJECT_FILTER);
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw CommonException.build(e, "Failed to read object from \"%s\"", file);
        }
    }

    public static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw CommonException.build(e, "Failed to read \"%s\"", file);
        }
    }
}
