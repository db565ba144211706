package com.company.core.worker.concurrent;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;
import com.company.product.util.QueueUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A worker that runs queued handlers one after another until the producers have set the finished
 * flag and the queue is empty.
 */
public class ConcurrentHandleProcessor implements Runnable {

    private final SessionFactory<?, ?> sessionFactory;
    private final BlockingQueue<ConcurrentHandler> queue;
    private final AtomicBoolean finished;
    private final List<CommonException> ignorableErrors;

    public ConcurrentHandleProcessor(SessionFactory<?, ?> sessionFactory, BlockingQueue<ConcurrentHandler> queue,
                                     AtomicBoolean finished, List<CommonException> ignorableErrors) {
        this.sessionFactory = sessionFactory;
        this.queue = queue;
        this.finished = finished;
        this.ignorableErrors = ignorableErrors;
    }

    /**
     * The failure of one item is collected and the worker goes on with the next; any other failure
     * fails the job.
     */
    @Override
    public void run() {
        while (true) {
            // Null when no handler came in during the short wait.
            ConcurrentHandler handler = QueueUtils.shortPoll(queue);
            if (Objects.isNull(handler)) {
                // The queue is checked again after the flag. A handler queued between the poll and
                // the flag is still run.
                if (finished.get() && queue.isEmpty()) {
                    return;
                }
                // Loops straight back; the poll's own wait is the only pause.
                continue;
            }
            try {
                sessionFactory.isAborted();
                handler.executeConcurrentProcess();
            } catch (CommonException ex) {
                // Only the message is logged; the exception itself is collected for the caller.
                sessionFactory.warn("Item not recovered: {}", ex.getMessage());
                ignorableErrors.add(ex);
            } catch (Throwable th) {
                // The worker goes on with the next handler after registering the error.
                sessionFactory.registerError(th);
            }
        }
    }
}
