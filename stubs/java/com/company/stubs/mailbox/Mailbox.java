// Stand-in for Exchange Online: the in-memory mailbox of one user (folder tree, items, change log).
package com.company.stubs.mailbox;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A user's mailbox: one folder tree (IPM subtree, recoverable items, archive... as the data file
 * lays them out), the items in those folders and a log of removals for change tracking. Every
 * change takes a new store-wide change number, so a client that remembers the last number it saw
 * can ask what changed since. Callers hold the store lock ({@link MailStore#locked}).
 */
public final class Mailbox {

    private final MailStore store;
    private final Map<String, MailFolder> folders = new LinkedHashMap<>();
    private final Map<String, MailItem> items = new LinkedHashMap<>();
    private final List<Tombstone> tombstones = new ArrayList<>();

    Mailbox(MailStore store) {
        this.store = store;
    }

    // ---------------------------------------------------------------- folders

    /** All folders, in creation order. */
    public List<MailFolder> getFolders() {
        return new ArrayList<>(folders.values());
    }

    /** A folder by id, or by distinguished name (inbox, msgfolderroot...) in any case; null if none. */
    public MailFolder folder(String idOrWellKnownName) {
        if (idOrWellKnownName == null) {
            return null;
        }
        MailFolder f = folders.get(idOrWellKnownName);
        if (f != null) {
            return f;
        }
        String name = idOrWellKnownName.toLowerCase(Locale.ROOT);
        for (MailFolder candidate : folders.values()) {
            if (name.equals(candidate.getWellKnownName())) {
                return candidate;
            }
        }
        return null;
    }

    /** Like {@link #folder} but throws NOT_FOUND. */
    public MailFolder requireFolder(String idOrWellKnownName) {
        MailFolder f = folder(idOrWellKnownName);
        if (f == null) {
            throw new MailboxException(MailboxException.Reason.NOT_FOUND,
                    "The specified folder could not be found in the store: " + idOrWellKnownName);
        }
        return f;
    }

    /** Direct children of a folder, in creation order. */
    public List<MailFolder> children(String folderId) {
        List<MailFolder> result = new ArrayList<>();
        for (MailFolder f : folders.values()) {
            if (Objects.equals(folderId, f.getParentId())) {
                result.add(f);
            }
        }
        return result;
    }

    /** True when the folder is the given ancestor or lies below it. */
    public boolean isInside(String folderId, String ancestorId) {
        MailFolder f = folders.get(folderId);
        while (f != null) {
            if (f.getId().equals(ancestorId)) {
                return true;
            }
            f = folders.get(f.getParentId());
        }
        return false;
    }

    /** Adds a folder with a given id (used by the loader); the parent may be null for a root. */
    public MailFolder addFolder(String id, String parentId, String displayName, String folderClass,
                                String wellKnownName, boolean hidden) {
        if (folders.containsKey(id)) {
            throw new MailboxException(MailboxException.Reason.INVALID, "Duplicate folder id " + id);
        }
        MailFolder f = new MailFolder(id, parentId, displayName, folderClass, wellKnownName);
        f.setHidden(hidden);
        f.setChangeKey(store.changeKey(store.nextSeq()));
        folders.put(id, f);
        return f;
    }

    /**
     * Creates a folder under a parent, refusing a second child with the same name (case-insensitive),
     * as Exchange does.
     */
    public MailFolder createFolder(String parentId, String displayName, String folderClass) {
        MailFolder parent = requireFolder(parentId);
        if (displayName == null || displayName.isBlank()) {
            throw new MailboxException(MailboxException.Reason.INVALID, "The folder name is empty.");
        }
        for (MailFolder sibling : children(parent.getId())) {
            if (sibling.getDisplayName().equalsIgnoreCase(displayName)) {
                throw new MailboxException(MailboxException.Reason.FOLDER_EXISTS,
                        "A folder with the specified name already exists.");
            }
        }
        return addFolder(store.newId(), parent.getId(), displayName, folderClass, null, false);
    }

    /** Renames a folder, with the same name rule as {@link #createFolder}. */
    public void renameFolder(MailFolder folder, String displayName) {
        for (MailFolder sibling : children(folder.getParentId())) {
            if (sibling != folder && sibling.getDisplayName().equalsIgnoreCase(displayName)) {
                throw new MailboxException(MailboxException.Reason.FOLDER_EXISTS,
                        "A folder with the specified name already exists.");
            }
        }
        folder.setDisplayName(displayName);
        folder.setChangeKey(store.changeKey(store.nextSeq()));
    }

    /** Removes a folder with its sub-folders and items; distinguished folders cannot be removed. */
    public void deleteFolder(MailFolder folder) {
        if (folder.getWellKnownName() != null) {
            throw new MailboxException(MailboxException.Reason.INVALID, "Distinguished folders cannot be deleted.");
        }
        for (MailFolder child : children(folder.getId())) {
            deleteFolder(child);
        }
        for (MailItem item : items(folder.getId(), null)) {
            removeItem(item);
        }
        folders.remove(folder.getId());
    }

    // ---------------------------------------------------------------- items

    /** An item by id, or null. */
    public MailItem item(String id) {
        return id == null ? null : items.get(id);
    }

    /** Items of a folder (all folders when folderId is null) of one kind (all kinds when null). */
    public List<MailItem> items(String folderId, ItemKind kind) {
        List<MailItem> result = new ArrayList<>();
        for (MailItem item : items.values()) {
            if ((folderId == null || folderId.equals(item.getFolderId())) && (kind == null || kind == item.getKind())) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Adds an item to a folder with a new id, as a create does. The properties are kept as given;
     * identity, timestamps and change key are set here.
     */
    public MailItem createItem(String folderId, ItemKind kind, ObjectNode props) {
        return addItem(store.newId(), folderId, kind, props, null);
    }

    /** Adds an item with a given id and creation time (the loader keeps the data file's). */
    public MailItem addItem(String id, String folderId, ItemKind kind, ObjectNode props, Instant created) {
        MailFolder folder = requireFolder(folderId);
        if (items.containsKey(id)) {
            throw new MailboxException(MailboxException.Reason.INVALID, "Duplicate item id " + id);
        }
        MailItem item = new MailItem(id, kind, folder.getId(), props);
        Instant now = now();
        item.setCreated(created == null ? now : created);
        items.put(id, item);
        touch(item);
        if (created != null) {
            item.setLastModified(created);
        }
        return item;
    }

    /** Records a change of an item: new change number, change key and modification time. */
    public void touch(MailItem item) {
        long seq = store.nextSeq();
        item.setSeq(seq);
        item.setChangeKey(store.changeKey(seq));
        item.setLastModified(now());
    }

    /** Moves an item to another folder; its former folder keeps a removal record. */
    public void moveItem(MailItem item, String folderId) {
        MailFolder target = requireFolder(folderId);
        if (target.getId().equals(item.getFolderId())) {
            return;
        }
        tombstones.add(new Tombstone(item.getId(), item.getFolderId(), item.getKind(), store.nextSeq()));
        // The item keeps its id across the move. Exchange gives a moved item a new id unless
        // immutable ids are asked for.
        item.setFolderId(target.getId());
        touch(item);
    }

    /** Deletes an item the Exchange way: moved to the mode's folder when the mailbox has it, else removed. */
    public void deleteItem(MailItem item, DeleteMode mode) {
        MailFolder target = folder(mode.getTargetWellKnownName());
        if (target != null && !target.getId().equals(item.getFolderId())) {
            moveItem(item, target.getId());
        } else {
            removeItem(item);
        }
    }

    /** Removes an item for good; its folder keeps a removal record. */
    public void removeItem(MailItem item) {
        if (items.remove(item.getId()) != null) {
            tombstones.add(new Tombstone(item.getId(), item.getFolderId(), item.getKind(), store.nextSeq()));
        }
    }

    /** A new id for an item, attachment or folder, unique in the store. */
    public String newId() {
        return store.newId();
    }

    // ---------------------------------------------------------------- change tracking

    /**
     * What changed in a folder between two change numbers (after, upTo]: the items added or changed
     * there and, when asked, removal records of items that left it and are not back. Sorted by
     * change number, so a reader can resume after the last one it got.
     *
     * @param folderId       folder
     * @param kind           item kind
     * @param after          exclusive lower bound (0 for everything)
     * @param upTo           inclusive upper bound
     * @param includeRemoved whether to report removals (not on a first synchronisation)
     * @return items and tombstones, each entry either a {@link MailItem} or a {@link Tombstone}
     */
    public List<Object> changes(String folderId, ItemKind kind, long after, long upTo, boolean includeRemoved) {
        List<Object> result = new ArrayList<>();
        Set<String> present = new HashSet<>();
        for (MailItem item : items(folderId, kind)) {
            present.add(item.getId());
            if (item.getSeq() > after && item.getSeq() <= upTo) {
                result.add(item);
            }
        }
        if (includeRemoved) {
            Set<String> reported = new HashSet<>();
            for (Tombstone t : tombstones) {
                if (t.folderId().equals(folderId) && t.kind() == kind && t.seq() > after && t.seq() <= upTo
                        && !present.contains(t.itemId()) && reported.add(t.itemId())) {
                    result.add(t);
                }
            }
        }
        result.sort(Comparator.comparingLong(Mailbox::seqOf));
        return result;
    }

    /** Change number of an entry of {@link #changes}. */
    public static long seqOf(Object entry) {
        return entry instanceof MailItem item ? item.getSeq() : ((Tombstone) entry).seq();
    }

    /** Current store-wide change number; a later {@link #changes} call from it sees what came after. */
    public long currentSeq() {
        return store.currentSeq();
    }

    private static Instant now() {
        // Graph shows whole seconds in its timestamps.
        return Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }
}
