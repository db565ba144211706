/*
 * Drains processing results from a queue on its own thread and hands each to the subclass's save
 * method, stopping once a poll yields nothing and the shared finished flag is set. A throwable
 * from polling or saving is registered with the session factory and the loop carries on, so one
 * bad result does not end the worker.
 */
package com.company.office365.outlook.handler.backup.worker;

import com.company.core.process.ProcessResult;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.product.row.Row;
import com.company.product.util.QueueUtils;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class OidSaver<T,R extends Row> implements Runnable {


    private OutlookSessionFactory<?, ?> sessionFactory;

    private BlockingQueue<ProcessResult<T, R>> processResults;

    private AtomicBoolean finished;

    public OidSaver(OutlookSessionFactory<?, ?> sessionFactory,
                    BlockingQueue<ProcessResult<T, R>> processResults,
                    AtomicBoolean finished) {
        this.sessionFactory = sessionFactory;
        this.processResults = processResults;
        this.finished = finished;
    }

    @Override
    public void run() {
        ProcessResult<T, R> result;

        while(true) {
            try {
                // A null from the long poll while the flag is still clear just loops again.
                result = QueueUtils.longPoll(processResults);

                if (Objects.isNull(result)) {
                    if (finished.get()) {
                        return;
                    }
                } else {
                    save(result);
                }

            } catch (Throwable throwable) {
                sessionFactory.registerError(throwable);
            }
        }
    }

    protected abstract void save(ProcessResult<T, R> result);
}
