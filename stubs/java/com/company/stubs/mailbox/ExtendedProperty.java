// Stand-in for Exchange Online: MAPI extended properties as Graph and EWS name them.
package com.company.stubs.mailbox;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One single-value extended property, with its id in the canonical form Graph answers with:
 * "Type 0xhex" for a tagged property ("Long 3592" and "Long 0x0E08" both become "Long 0xe08") and
 * the named form "Type {guid} Name X" with single spaces.
 *
 * @param id    canonical id
 * @param value value as text, as Graph carries it
 */
public record ExtendedProperty(String id, String value) {

    private static final Pattern TAGGED = Pattern.compile("^(\\w+)\\s+(0[xX][0-9a-fA-F]+|\\d+)$");

    /** PidTagMessageDeliveryTime, the received time. */
    public static final int TAG_DELIVERY_TIME = 0x0E06;
    /** PidTagMessageFlags: 1 read, 8 unsent (draft), 0x10 has attachments. */
    public static final int TAG_MESSAGE_FLAGS = 0x0E07;
    /** PidTagMessageSize. */
    public static final int TAG_MESSAGE_SIZE = 0x0E08;
    /** PidTagClientSubmitTime, the sent time. */
    public static final int TAG_SUBMIT_TIME = 0x0039;
    /** PidTagContentCount, the number of items in a folder. */
    public static final int TAG_CONTENT_COUNT = 0x3602;

    /** Brings an id as a client writes it to the canonical form. */
    public static String canonicalId(String id) {
        String trimmed = id.trim().replaceAll("\\s+", " ");
        Matcher m = TAGGED.matcher(trimmed);
        if (m.matches()) {
            return m.group(1) + " 0x" + Long.toHexString(parseTag(m.group(2)));
        }
        return trimmed;
    }

    /** Key to look a property up by: the canonical id, case-insensitive as Exchange is. */
    public static String key(String id) {
        return canonicalId(id).toLowerCase(Locale.ROOT);
    }

    /** Property tag of a tagged id, or -1 for a named one. */
    public static long tagOf(String id) {
        Matcher m = TAGGED.matcher(id.trim().replaceAll("\\s+", " "));
        return m.matches() ? parseTag(m.group(2)) : -1;
    }

    private static long parseTag(String text) {
        return text.startsWith("0x") || text.startsWith("0X") ? Long.parseLong(text.substring(2), 16) : Long.parseLong(text);
    }
}
