package com.company.product.util;

import com.company.product.exception.CommonException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Access to the SQL scripts shipped as classpath resources.
 */
public final class SqlUtils {

    /**
     * Scripts never change while the program runs, so each is read once.
     */
    private static final Map<String, String> SCRIPTS = new ConcurrentHashMap<>();

    private SqlUtils() {
    }

    /**
     * Text of the script at String.format(scriptPathPattern, scriptName), e.g.
     * ("com/company/office365/outlook/script/message/%s", "search.sql").
     */
    public static String loadScript(String scriptPathPattern, String scriptName) {
        // The formatted path, not the name, is the cache key, so one script reached through two
        // patterns is read and cached twice.
        String path = String.format(scriptPathPattern, scriptName);
        // computeIfAbsent reads each path at most once, even when threads race. A read that throws
        // stores nothing, so a missing script fails again on every later call.
        return SCRIPTS.computeIfAbsent(path, SqlUtils::read);
    }

    private static String read(String path) {
        ClassLoader loader = SqlUtils.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                // Unchecked and thrown inside the try, so the IOException handler below leaves it
                // as it is.
                throw CommonException.build("SQL script \"%s\" not found", path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw CommonException.build(e, "Failed to read SQL script \"%s\"", path);
        }
    }
}
