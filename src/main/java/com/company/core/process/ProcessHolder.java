package com.company.core.process;

import com.company.product.exception.CommonException;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

/**
 * A request handed to a process and, once a worker has handled it, its result or failure. The
 * first outcome set wins; getResult waits for it.
 */
public class ProcessHolder<H, I> {

    private final H holder;
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Written by a worker thread and read by the waiting caller.
     */
    private volatile I result;
    private volatile Throwable error;
    // How often the holder was put in a process queue; tells the process whether a worker gave
    // the holder back for another pack.
    volatile int offerCount;

    public ProcessHolder(H holder) {
        this.holder = holder;
    }

    public H getHolder() {
        return holder;
    }

    /**
     * Waits until the holder is completed; returns the result (null is a valid result, e.g. "not
     * found") or throws the failure.
     */
    public I getResult() {
        try {
            // Waits with no timeout; a holder that is never completed keeps its caller waiting.
            done.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw CommonException.build(ex, "Interrupted while waiting for \"%s\"", holder);
        }
        if (Objects.nonNull(error)) {
            // The failure is thrown in the caller's thread, not the worker's.
            throw CommonException.build(error);
        }
        return result;
    }

    public synchronized void successful(I result) {
        // The check and the set share the lock, so only the first outcome is kept and later calls
        // are ignored.
        if (!isFinished()) {
            this.result = result;
            // The result is set before the count drops, so a released getResult sees it.
            done.countDown();
        }
    }

    public synchronized void failed(Throwable error) {
        if (!isFinished()) {
            // A null error still becomes a failure, so a failed holder never gives a normal
            // result.
            this.error = Objects.nonNull(error) ? error : CommonException.build("Failed without a reason");
            done.countDown();
        }
    }

    public boolean isFinished() {
        return done.getCount() == 0;
    }

    /**
     * False both before completion and after success.
     */
    public boolean hasError() {
        return Objects.nonNull(error);
    }

    /**
     * The message of the failure; null when there is none.
     */
    public String getErrorMessage() {
        return Objects.nonNull(error) ? error.getMessage() : null;
    }
}
