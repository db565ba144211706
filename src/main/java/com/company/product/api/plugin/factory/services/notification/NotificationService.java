package com.company.product.api.plugin.factory.services.notification;

/**
 * Job notifications shown to the user. Plug-ins raise them through their session by id; the text
 * for each id lives with the host.
 */
public interface NotificationService {

    /**
     * Notification ids; the name is also reported as the system error code.
     */
    enum ID {
        /** Item skipped: it cannot be retrieved or parsed. */
        error272,
        /** Resource not found or gone. */
        error275,
        /** Item skipped: it cannot be retrieved or parsed. */
        error276,
        /** Attachment upload gave up. */
        error279,
        /** Item not found in a batch answer. */
        error285,
        /** Service throttling. */
        error291,
        /**
         * These ids have no description in this file. Like every other id, their text comes from
         * the host, and the constant name itself is reported as the error code.
         */
        error302,
        /**
         * Renaming any constant here changes the error code users and logs see.
         */
        error316,
        /** Retry limit reached or resource gone. */
        error327,
        /** OneNote limit reached. */
        error329,
        /** A feature of the mailbox is disabled. */
        error355,
        /** In-Place Archive. */
        error360,
        /** In-Place Hold. */
        error366,
        /** Litigation Hold disabled. */
        error369,
        /** Public Folders inaccessible. */
        error371,
        /** Item restore failed. */
        error390,
        /** Attachment restore failed. */
        error3901,
        /** OneNote permissions missing. */
        error396,
        /** Public Folders are not supported in MS Graph mode. */
        error431
    }
}
