package com.company.core.handler;

import com.company.core.data.SessionFactory;
import com.company.product.util.QueueUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A consumer that takes items from a queue in packs and processes each pack, until the producers
 * have set the finished flag and the queue is empty.
 */
public abstract class BulkProcess<T> implements Runnable {

    // Kept private with no getter, so the bodies of anonymous subclasses reach the session of the
    // handler that encloses them.
    private final SessionFactory<?, ?> sessionFactory;
    private final BlockingQueue<T> queue;
    private final AtomicBoolean finished;
    private final int packSize;

    public BulkProcess(SessionFactory<?, ?> sessionFactory, BlockingQueue<T> queue, AtomicBoolean finished, int packSize) {
        this.sessionFactory = sessionFactory;
        this.queue = queue;
        this.finished = finished;
        this.packSize = packSize;
    }

    protected abstract void process(List<T> batch);

    public void offer(T item) {
        QueueUtils.offer(item, queue);
    }

    /**
     * A failing pack fails the job. The queue is still drained afterwards, so that producers never
     * wait on a full queue that nobody empties.
     */
    @Override
    public void run() {
        boolean failed = false;
        List<T> batch = new ArrayList<>(packSize);
        while (true) {
            // A null poll is not the end: the queue may be empty only for a moment while producers
            // still add.
            T item = QueueUtils.shortPoll(queue);
            if (item == null) {
                // Both checks are needed, so that items queued before the flag was set are still
                // taken.
                if (finished.get() && queue.isEmpty()) {
                    break;
                }
                continue;
            }
            batch.add(item);
            // The pack holds the polled item and up to packSize - 1 more, e.g. packSize 100 drains
            // at most 99.
            queue.drainTo(batch, packSize - batch.size());
            // After a failure, packs are still taken off the queue but dropped unprocessed.
            if (!failed) {
                try {
                    process(batch);
                } catch (Throwable th) {
                    failed = true;
                    sessionFactory.registerError(th);
                }
            }
            // A new list each time, so a process that keeps its batch never sees it emptied.
            batch = new ArrayList<>(packSize);
        }
    }
}
