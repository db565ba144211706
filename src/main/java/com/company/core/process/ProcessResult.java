package com.company.core.process;

import com.company.product.exception.CommonException;

import java.util.Objects;

/**
 * Outcome of one queued request of a loader, with the row the request was made for.
 *
 * @param <T> what the request gives, e.g. the content stream
 * @param <R> the row it belongs to
 */
public class ProcessResult<T, R> {

    private final R inherited;
    private volatile T result;
    /**
     * Volatile so that a value set on one thread is seen by the thread that reads it.
     */
    private volatile Throwable error;

    public ProcessResult(R inherited) {
        this.inherited = inherited;
    }

    /**
     * Clears any earlier failure, so a request that failed and was then answered reads as a
     * success.
     */
    public void successful(T result) {
        this.result = result;
        this.error = null;
    }

    /**
     * Leaves the result as it was; getResult throws whenever an error is set, whatever result is
     * held.
     */
    public void failed(Throwable error) {
        this.error = error;
    }

    /**
     * The row the request belongs to.
     */
    public R getInherited() {
        return inherited;
    }

    /**
     * What the request gave; throws the failure when it failed.
     */
    public T getResult() {
        if (Objects.nonNull(error)) {
            throw CommonException.build(error);
        }
        return result;
    }
}
