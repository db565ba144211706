// Stand-in for Exchange Web Services: MAPI extended properties (t:ExtendedFieldURI) on the shared mailbox.
package com.company.stubs.ews;

import com.company.stubs.mailbox.ExtendedProperty;
import com.company.stubs.mailbox.ItemJson;
import com.company.stubs.mailbox.ItemKind;
import com.company.stubs.mailbox.MailFolder;
import com.company.stubs.mailbox.MailItem;
import com.company.stubs.mailbox.Mailbox;
import org.w3c.dom.Element;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extended properties are stored once, under the ids Graph uses ("Integer 0xe07", "String {guid}
 * Name X"), so that a property written over EWS is read back over Graph and the other way round.
 * This class turns t:ExtendedFieldURI into that id and back, and computes the MAPI properties
 * Exchange derives from an item (size, flags, search key, times) rather than stores.
 */
final class ExtendedProps {

    /** PidTagSearchKey: the module reads it as the item's lasting identity. */
    static final int TAG_SEARCH_KEY = 0x300B;
    /** PidTagFlagStatus: 1 complete, 2 flagged. */
    static final int TAG_FLAG_STATUS = 0x1090;
    /** PidTagContainerClass of a folder. */
    static final int TAG_CONTAINER_CLASS = 0x3613;
    /** PidTagAttributeHidden of a folder. */
    static final int TAG_HIDDEN = 0x10F4;

    /** DistinguishedPropertySetId names and their property set GUIDs. */
    private static final Map<String, String> SETS = Map.of(
            "PublicStrings", "00020329-0000-0000-C000-000000000046",
            "Common", "00062008-0000-0000-C000-000000000046",
            "Address", "00062004-0000-0000-C000-000000000046",
            "Appointment", "00062002-0000-0000-C000-000000000046",
            "Meeting", "6ED8DA90-450B-101B-98DA-00AA003F1305",
            "Task", "00062003-0000-0000-C000-000000000046",
            "InternetHeaders", "00020386-0000-0000-C000-000000000046",
            "CalendarAssistant", "11000E07-B51B-40D6-AF21-CAA85EDAB1D0",
            "UnifiedMessaging", "4442858E-A9E3-4E80-B900-317A210CC15B",
            "Sharing", "00062040-0000-0000-C000-000000000046");

    private static final Pattern NAMED = Pattern.compile("^(\\w+) \\{([0-9A-Fa-f-]+)\\} (Name|Id) (.+)$");

    private ExtendedProps() {
    }

    /** The Graph id of a t:ExtendedFieldURI. */
    static String idOf(Element uri) {
        String type = uri.getAttribute("PropertyType");
        String tag = Soap.attr(uri, "PropertyTag");
        if (tag != null) {
            return ExtendedProperty.canonicalId(type + " " + tag);
        }
        String set = Soap.attr(uri, "PropertySetId");
        String distinguished = Soap.attr(uri, "DistinguishedPropertySetId");
        if (distinguished != null) {
            set = SETS.get(distinguished);
            if (set == null) {
                throw EwsException.invalidRequest("Unknown DistinguishedPropertySetId " + distinguished);
            }
        }
        if (set == null) {
            throw EwsException.invalidRequest("An extended property needs a tag or a property set.");
        }
        String name = Soap.attr(uri, "PropertyName");
        if (name != null) {
            return type + " {" + set.toUpperCase(Locale.ROOT) + "} Name " + name;
        }
        String id = Soap.attr(uri, "PropertyId");
        return type + " {" + set.toUpperCase(Locale.ROOT) + "} Id 0x" + Long.toHexString(Long.decode(id));
    }

    /** Writes the t:ExtendedFieldURI of a Graph id, in the form Exchange answers with. */
    static void writeFieldUri(Soap.Out out, String graphId) {
        out.start("t:ExtendedFieldURI");
        Matcher named = NAMED.matcher(graphId);
        if (named.matches()) {
            String guid = named.group(2).toUpperCase(Locale.ROOT);
            String distinguished = SETS.entrySet().stream().filter(e -> e.getValue().equals(guid))
                    .map(Map.Entry::getKey).findFirst().orElse(null);
            if (distinguished != null) {
                out.attr("DistinguishedPropertySetId", distinguished);
            } else {
                out.attr("PropertySetId", guid.toLowerCase(Locale.ROOT));
            }
            if (named.group(3).equals("Name")) {
                out.attr("PropertyName", named.group(4));
            } else {
                out.attr("PropertyId", Long.decode(named.group(4)));
            }
        } else {
            out.attr("PropertyTag", "0x" + Long.toHexString(ExtendedProperty.tagOf(graphId)));
        }
        out.attr("PropertyType", typeOf(graphId));
        out.end();
    }

    /** The MAPI type word of a Graph id ("Integer", "String"...). */
    static String typeOf(String graphId) {
        int space = graphId.indexOf(' ');
        return space < 0 ? graphId : graphId.substring(0, space);
    }

    /** Value of an item's property: computed ones first, then the stored ones; null when absent. */
    static String itemValue(MailItem item, String graphId) {
        long tag = ExtendedProperty.tagOf(graphId);
        if (tag == ExtendedProperty.TAG_MESSAGE_SIZE) {
            return String.valueOf(item.size());
        }
        if (tag == TAG_SEARCH_KEY) {
            return searchKey(item.getId());
        }
        if (tag == ExtendedProperty.TAG_MESSAGE_FLAGS && item.getKind() == ItemKind.MESSAGE) {
            // Only the read (1), unsent (8) and has-attachment (0x10) bits are set here, unlike
            // Exchange, which also sets others such as 0x2 (unmodified) and 0x20 (from me).
            int flags = (item.flag("isRead", true) ? 1 : 0) | (item.flag("isDraft", false) ? 8 : 0) | (item.hasAttachments() ? 0x10 : 0);
            return String.valueOf(flags);
        }
        if (tag == TAG_FLAG_STATUS) {
            String status = item.getProps().path("flag").path("flagStatus").asText("");
            return switch (status) {
                case "complete" -> "1";
                case "flagged" -> "2";
                default -> null;
            };
        }
        if (tag == ExtendedProperty.TAG_DELIVERY_TIME && item.getKind() == ItemKind.MESSAGE) {
            return time(item.text("receivedDateTime"), item.getCreated());
        }
        if (tag == ExtendedProperty.TAG_SUBMIT_TIME && item.getKind() == ItemKind.MESSAGE && item.text("sentDateTime") != null) {
            return time(item.text("sentDateTime"), item.getCreated());
        }
        ExtendedProperty stored = item.getExtendedProperty(graphId);
        return stored == null ? null : stored.value();
    }

    /** Value of a folder's property; folders keep no stored extended properties in the model. */
    static String folderValue(Mailbox mailbox, MailFolder folder, String graphId) {
        long tag = ExtendedProperty.tagOf(graphId);
        if (tag == TAG_CONTAINER_CLASS) {
            return folder.getFolderClass().isEmpty() ? null : folder.getFolderClass();
        }
        if (tag == ExtendedProperty.TAG_CONTENT_COUNT) {
            return String.valueOf(mailbox.items(folder.getId(), null).size());
        }
        if (tag == ExtendedProperty.TAG_MESSAGE_SIZE) {
            return String.valueOf(mailbox.items(folder.getId(), null).stream().mapToLong(MailItem::size).sum());
        }
        if (tag == TAG_HIDDEN) {
            return String.valueOf(folder.isHidden());
        }
        return null;
    }

    /**
     * A 16-byte search key derived from the item id. It survives moves, as the real one does,
     * because the model keeps an item's id when it moves.
     */
    static String searchKey(String itemId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(itemId.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(Arrays.copyOf(digest, 16));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A stored timestamp in EWS form. */
    static String time(String iso, Instant fallback) {
        Instant i = iso == null ? null : ItemJson.parseInstant(iso);
        return Soap.formatTime(i == null ? fallback : i);
    }
}
