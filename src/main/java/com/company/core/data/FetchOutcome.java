package com.company.core.data;

/**
 * How the fetch of one batched request ended.
 */
public enum FetchOutcome {
    /**
     * Set on each batched request's GateCriteria by the batch process.
     */
    FOUND,
    AUTHORITATIVE_NOT_FOUND,
    TRANSIENT_FAILURE_RETRY_EXHAUSTED,
    PERMANENT_FAILURE
}
