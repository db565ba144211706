package com.company.core.worker.concurrent;

/**
 * A handler whose work runs on a ConcurrentHandleProcessor worker after it was handed over.
 */
public interface ConcurrentHandler {

    /**
     * Runs on a worker thread, not the one that queued it. A CommonException thrown here counts as
     * one failed item.
     */
    void executeConcurrentProcess();
}
