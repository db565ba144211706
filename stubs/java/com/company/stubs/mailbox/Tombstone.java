// Stand-in for Exchange Online: the trace a deleted or moved item leaves in its former folder.
package com.company.stubs.mailbox;

/**
 * Left in a folder when an item leaves it (deleted or moved out), so that change tracking (Graph
 * delta, EWS SyncFolderItems) can report the removal.
 *
 * @param itemId   id of the item that left
 * @param folderId folder it left
 * @param kind     kind of the item
 * @param seq      change number of the removal, from {@link MailStore#nextSeq()}
 */
public record Tombstone(String itemId, String folderId, ItemKind kind, long seq) {
}
