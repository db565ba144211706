package com.company.product.api.plugin.features.job;

/**
 * Constants shared between plug-ins and the job view.
 */
public final class JobConstants {

    /**
     * Holds only constants, so it is never instantiated.
     */
    private JobConstants() {
    }

    /**
     * Progress steps of a job, each shown with its own counters.
     */
    public enum EXECUTION_LOGICAL_STEP {
        /**
         * Each step keeps its own counters, so one step's progress never mixes into another's.
         */
        MAILBOX_BACKUP_USER_DATA,
        MAILBOX_BACKUP_FOLDER_STRUCTURE,
        MAILBOX_BACKUP_PROCESS_CONTENT,
        MAILBOX_BACKUP_ATTACHMENT,
        BACKUP_ONE_NOTES
    }
}
