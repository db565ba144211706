// Stand-in for a Microsoft 365 tenant: application registration, users and mailboxes, loaded from JSON.
package com.company.stubs.mailbox;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/**
 * The whole tenant the stand-ins serve: one application registration and its users with their
 * mailboxes. It is shared by every front-end (token, Graph, EWS); they run each request under
 * {@link #locked} so that requests see and leave the mailboxes whole.
 */
public final class MailStore {

    /** Jackson mapper shared by the stand-ins. */
    public static final ObjectMapper JSON = new ObjectMapper();

    private static final String ID_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** Item-list keys of the data file and the kind each holds. */
    private static final Map<String, ItemKind> ITEM_LISTS = Map.of(
            "messages", ItemKind.MESSAGE,
            "contacts", ItemKind.CONTACT,
            "contactGroups", ItemKind.CONTACT_GROUP,
            "events", ItemKind.EVENT);

    private final AppConfig config;
    private final List<MailUser> users = new ArrayList<>();
    private final AtomicLong seq = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    private final ReentrantLock lock = new ReentrantLock();

    private MailStore(AppConfig config) {
        this.config = config;
    }

    /**
     * Reads a data file: {"application": {...}, "users": [{"user", "licenseDetails",
     * "mailboxSettings", "mailbox": {"folders", "messages", "contacts", "events", "contactGroups"}}]}.
     */
    public static MailStore load(InputStream data) throws IOException {
        JsonNode root = JSON.readTree(data);
        MailStore store = new MailStore(AppConfig.fromJson(root.path("application")));
        for (JsonNode u : root.path("users")) {
            Mailbox mailbox = null;
            JsonNode mb = u.path("mailbox");
            if (mb.isObject()) {
                mailbox = new Mailbox(store);
                for (JsonNode f : mb.path("folders")) {
                    String parent = f.path("parent").asText(null);
                    MailFolder parentFolder = mailbox.folder(parent);
                    mailbox.addFolder(f.path("id").asText(), parentFolder == null ? parent : parentFolder.getId(),
                            f.path("displayName").asText(), f.path("folderClass").asText(null),
                            f.path("wellKnownName").asText(null), f.path("isHidden").asBoolean(false));
                }
                for (Map.Entry<String, ItemKind> list : ITEM_LISTS.entrySet()) {
                    for (JsonNode item : mb.path(list.getKey())) {
                        ItemJson.load(mailbox, list.getValue(), (ObjectNode) item);
                    }
                }
            }
            ArrayNode licenses = u.path("licenseDetails").isArray() ? (ArrayNode) u.get("licenseDetails") : JSON.createArrayNode();
            ObjectNode settings = u.path("mailboxSettings").isObject() ? (ObjectNode) u.get("mailboxSettings") : JSON.createObjectNode();
            store.users.add(new MailUser((ObjectNode) u.path("user"), licenses, settings, mailbox));
        }
        return store;
    }

    public AppConfig getConfig() {
        return config;
    }

    public List<MailUser> getUsers() {
        return List.copyOf(users);
    }

    /** A user by object id or principal name (case-insensitive), or null. */
    public MailUser user(String idOrPrincipalName) {
        for (MailUser u : users) {
            if (u.getId().equalsIgnoreCase(idOrPrincipalName) || u.getUserPrincipalName().equalsIgnoreCase(idOrPrincipalName)) {
                return u;
            }
        }
        return null;
    }

    /** The mailbox of a user, or null. */
    public Mailbox mailbox(String idOrPrincipalName) {
        MailUser u = user(idOrPrincipalName);
        return u == null ? null : u.getMailbox();
    }

    /** Runs work under the store lock and returns its result. */
    public <T> T locked(Supplier<T> work) {
        // One lock serialises every request for every mailbox, whereas Exchange serves mailboxes
        // concurrently.
        lock.lock();
        try {
            return work.get();
        } finally {
            lock.unlock();
        }
    }

    /** Runs work under the store lock. */
    public void locked(Runnable work) {
        locked(() -> {
            work.run();
            return null;
        });
    }

    /** Next store-wide change number. */
    public long nextSeq() {
        return seq.incrementAndGet();
    }

    /** The last change number handed out. */
    public long currentSeq() {
        return seq.get();
    }

    /** An Exchange-like change key for a change number. */
    String changeKey(long changeNumber) {
        // Exchange change keys are opaque base64 data; this one is a fixed prefix and suffix
        // around the change number in upper-case base 36, so change number 46 gives
        // CQAAABYAAAA1AAAA.
        return "CQAAABYAAAA" + Long.toString(changeNumber, 36).toUpperCase() + "AAA";
    }

    /**
     * A new id. Like Exchange ids it is long and opaque; it holds only letters and digits, so the
     * Graph and EWS spellings of it (which differ in '-'/'/' and '_'/'+') are the same.
     */
    public String newId() {
        StringBuilder sb = new StringBuilder("AAMkAG");
        for (int i = 0; i < 40; i++) {
            sb.append(ID_ALPHABET.charAt(random.nextInt(ID_ALPHABET.length())));
        }
        return sb.toString();
    }
}
