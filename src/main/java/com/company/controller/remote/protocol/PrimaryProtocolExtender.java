package com.company.controller.remote.protocol;

/**
 * Hand-written companion of PrimaryProtocol: protoc enums expose getNumber(), never getCode().
 * The numeric codes are assigned here; they stay distinct and stable, because the host maps them to messages.
 */
public final class PrimaryProtocolExtender {

    /**
     * Holds only the nested enums and is never instantiated.
     */
    private PrimaryProtocolExtender() {
    }

    /** Error ids put into CommonException.Builder.setId(int) via getCode(). */
    public enum ErrorCode {
        /**
         * Ids are given explicitly, not taken from ordinal(), so constants may be reordered; a new
         * constant takes an unused number, 28 next, and no number is ever reused.
         */
        GENERIC(1),
        NOT_SUPPORTED(2),
        NOT_ALLOWED(3),
        FORBIDDEN(4),
        RESOURCE_NOT_FOUND(5),
        RESOURCE_LOCKED(6),
        ITEM_NOT_FOUND(7),
        EXTERNAL_OBJECT_NOT_FOUND(8),
        INSUFFICIENT_PERMISSIONS(9),
        INSUFFICIENT_SCOPE(10),
        EXPIRED_CLIENT_SECRET(11),
        NO_ITEMS_FOR_BACKUP(12),
        OVER_LIMIT_ITEM(13),
        INCOMPLETE_RECOVERY(14),
        FULL_ACTIVE_BACKUP_REQUIRED(15),
        DISABLED_MAILBOX_PLACE(16),
        MAILBOX_GUEST_ACCOUNT(17),
        MAILBOX_NOT_LICENSED(18),
        MAILBOX_NOT_LICENSED_ICT47(19),
        MAILBOX_REST_API_NOT_ENABLED(20),
        MS_API_QUOTA_EXCEEDED(21),
        MS_EWS_DISABLED(22),
        MS_GRAPH_CBT_FAILED(23),
        MS_GRAPH_PAYMENT_REQUIRED(24),
        MS_GRAPH_TOO_MANY_REQUESTS(25),
        MS_GRAPH_INTERNAL_SERVER_ERROR(26),
        MS_GRAPH_SERVICE_UNAVAILABLE(27);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /** Command of a request: the entry runs the handler of its getter for it. */
    public enum Command {
        BACKUP,
        DELETE_BACKUP,
        COPY,
        OPEN,
        LIST,
        DETAILED_INFO,
        DOWNLOAD,
        RECOVER,
        SEARCH
    }
}
