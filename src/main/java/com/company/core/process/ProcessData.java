package com.company.core.process;

import com.company.core.data.GateCriteria;

/**
 * A request queued for a loader, and the result it is to fill.
 */
public class ProcessData<T, R> {

    private final GateCriteria criteria;
    private final ProcessResult<T, R> result;

    /**
     * The result is held by reference, so what the loader fills is seen by the one who queued the
     * request.
     */
    public ProcessData(GateCriteria criteria, ProcessResult<T, R> result) {
        this.criteria = criteria;
        this.result = result;
    }

    public GateCriteria getCriteria() {
        return criteria;
    }

    public ProcessResult<T, R> getResult() {
        return result;
    }
}
