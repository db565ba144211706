package com.company.product.util;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Turning HTML bodies into searchable text.
 */
public final class HtmlUtils {

    private static final Pattern SCRIPT_OR_STYLE =
            Pattern.compile("<(script|style)[^>]*>.*?</\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern SPACES = Pattern.compile("[ \\t\\x0B\\f\\r\\n\\u00A0]+");

    private HtmlUtils() {
    }

    /**
     * The text of an HTML document: scripts, styles, comments and tags removed, entities decoded
     * and runs of white space collapsed to one blank.
     */
    @SuppressWarnings("deprecation")
    public static String clearTags(String html) {
        if (html == null) {
            return null;
        }
        String text = SCRIPT_OR_STYLE.matcher(html).replaceAll(" ");
        text = COMMENT.matcher(text).replaceAll(" ");
        // Tags become a blank so words of adjacent blocks ("a</p><p>b") stay apart.
        text = TAG.matcher(text).replaceAll(" ");
        text = StringEscapeUtils.unescapeHtml4(text);
        return SPACES.matcher(text).replaceAll(" ").strip();
    }

    /**
     * Removes the NUL character, which SQL databases do not accept in text columns.
     */
    public static String correctValuePgSQL(String value) {
        return value == null ? null : value.replace("\u0000", "");
    }
}
