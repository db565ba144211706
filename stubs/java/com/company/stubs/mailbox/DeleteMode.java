// Stand-in for Exchange Online: how an item is deleted from an in-memory mailbox.
package com.company.stubs.mailbox;

/**
 * The three ways Exchange deletes an item. Each one moves the item to a well-known folder when the
 * mailbox has it, and removes the item for good when it does not.
 */
public enum DeleteMode {
    /** To "Deleted Items" (EWS MoveToDeletedItems). */
    MOVE_TO_DELETED_ITEMS("deleteditems"),
    /** To "Recoverable Items\Deletions" (Graph DELETE, EWS SoftDelete). */
    SOFT("recoverableitemsdeletions"),
    /** To "Recoverable Items\Purges" (Graph permanentDelete, EWS HardDelete). */
    HARD("recoverableitemspurges");

    private final String targetWellKnownName;

    DeleteMode(String targetWellKnownName) {
        this.targetWellKnownName = targetWellKnownName;
    }

    public String getTargetWellKnownName() {
        return targetWellKnownName;
    }
}
