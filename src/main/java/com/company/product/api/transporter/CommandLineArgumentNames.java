package com.company.product.api.transporter;

/**
 * Names of the job arguments a plug-in can read.
 */
public final class CommandLineArgumentNames {

    /**
     * Only a holder for the nested enum.
     */
    private CommandLineArgumentNames() {
    }

    public enum ARGUMENT_NAME {
        /** When true, per-item "skipped" notifications are not raised. */
        JOB_SKIPPED_ITEMS_HIDE_NOTIFICATIONS("jobSkippedItemsHideNotifications");

        /**
         * The name used in requests. Renaming the Java constant leaves requests unchanged, but
         * changing this string breaks lookups.
         */
        private final String value;

        ARGUMENT_NAME(String value) {
            this.value = value;
        }

        /**
         * The argument's name as it appears in the request.
         */
        public String getValue() {
            return value;
        }
    }
}
