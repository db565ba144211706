package com.company.product.util;

import com.company.product.exception.CommonException;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Sleeping and waiting without checked exceptions. An interrupt keeps the thread's interrupt
 * flag and ends the wait with a CommonException, so a cancelled job stops instead of going on.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static void sleep(long millis) {
        sleep(millis, TimeUnit.MILLISECONDS);
    }

    public static void sleep(long duration, TimeUnit unit) {
        try {
            // Returns at once for a zero or negative duration.
            unit.sleep(duration);
        } catch (InterruptedException e) {
            throw interrupted(e);
        }
    }

    /**
     * Waits for every future, even after one failed, so no worker is still running when this
     * returns; then rethrows the first failure.
     */
    public static void waitCompleteFutures(Collection<? extends Future<?>> futures) {
        CommonException failure = null;
        for (Future<?> future : futures) {
            try {
                waitCompleteFuture(future);
            } catch (CommonException e) {
                // Only the first failure is kept; later ones are dropped after their future has
                // still been waited for.
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Waits for the future; its failure is rethrown (a CommonException as it is).
     */
    public static void waitCompleteFuture(Future<?> future) {
        try {
            future.get();
        } catch (ExecutionException e) {
            // Unwrapped so the caller sees the worker's own exception; the ExecutionException is
            // kept only when it has no cause.
            throw CommonException.build(e.getCause() == null ? e : e.getCause());
        } catch (InterruptedException e) {
            throw interrupted(e);
        }
    }

    private static CommonException interrupted(InterruptedException e) {
        // Catching InterruptedException cleared the flag; setting it again lets code further up
        // see the cancel.
        Thread.currentThread().interrupt();
        return CommonException.build(e, "Interrupted");
    }
}
