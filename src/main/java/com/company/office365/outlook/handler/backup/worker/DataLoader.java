/*
 * Adds only construction defaults to the batch loader: the four-argument constructor delegates to
 * the full one with a pack size of 3, and every loading step is inherited from
 * AbstractBatchLoader.
 */
package com.company.office365.outlook.handler.backup.worker;

import com.company.core.data.GateCriteria;
import com.company.core.process.ProcessData;
import com.company.office365.outlook.data.OutlookSessionFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DataLoader<I, R, S extends OutlookSessionFactory<?, ?>> extends AbstractBatchLoader<I, R, S> {

    /**
     * Used when callers give no pack size and passed unchanged to AbstractBatchLoader.
     */
    private static final int DEFAULT_PACK_SIZE = 3;

    public DataLoader(GateCriteria batchCriteria,
                      S sessionFactory,
                      BlockingQueue<ProcessData<I, R>> inputQueue,
                      AtomicBoolean finished) {
        this(batchCriteria, sessionFactory, inputQueue, finished, DEFAULT_PACK_SIZE);
    }

    public DataLoader(GateCriteria batchCriteria,
                      S sessionFactory,
                      BlockingQueue<ProcessData<I, R>> inputQueue,
                      AtomicBoolean finished,
                      int packSize) {
        super(batchCriteria, sessionFactory, inputQueue, finished, packSize);
    }
}
