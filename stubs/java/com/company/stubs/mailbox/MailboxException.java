// Stand-in for Exchange Online: a refused mailbox operation.
package com.company.stubs.mailbox;

/**
 * Thrown by the mailbox model when an operation cannot be done; each front-end turns the reason
 * into its own error answer (Graph JSON error, EWS ResponseCode).
 */
public class MailboxException extends RuntimeException {

    /** Why the operation was refused. */
    public enum Reason {
        /**
         * Exchange has many more error codes; these three are all this model raises.
         */
        NOT_FOUND,
        FOLDER_EXISTS,
        INVALID
    }

    private final Reason reason;

    public MailboxException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
