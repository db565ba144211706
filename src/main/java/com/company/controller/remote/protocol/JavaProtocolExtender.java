package com.company.controller.remote.protocol;

/**
 * Hand-written companion of JavaProtocol. EntryType is a Java enum because its constants are
 * annotation element values (@EntryService({USER_MAILBOX, OTHER_MAILBOX})).
 */
public final class JavaProtocolExtender {

    private JavaProtocolExtender() {
    }

    /**
     * Annotations name these constants, so renaming one breaks every annotation that uses it.
     */
    public enum EntryType {
        USER_MAILBOX,
        OTHER_MAILBOX
    }
}
