package com.company.product.util;

import com.company.product.exception.CommonException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Hand-over between pipeline stages. Producers block on a full queue (back pressure); consumers
 * poll with a timeout so they can check their "finished" flag between polls.
 */
public final class QueueUtils {

    private static final long SHORT_POLL_MILLIS = 100L;
    private static final long LONG_POLL_MILLIS = Constants.MILLIS_IN_SECOND;

    private QueueUtils() {
    }

    /**
     * Puts the item, waiting as long as the queue is full.
     */
    public static <E> void offer(E item, BlockingQueue<? super E> queue) {
        try {
            queue.put(item);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, since throwing InterruptedException cleared it, so
            // code further up still sees the interrupt.
            Thread.currentThread().interrupt();
            throw CommonException.build(e, "Interrupted while offering to a queue");
        }
    }

    /**
     * Next item, or null when none arrives within 100 ms.
     */
    public static <E> E shortPoll(BlockingQueue<E> queue) {
        return poll(queue, SHORT_POLL_MILLIS);
    }

    /**
     * Next item, or null when none arrives within a second.
     */
    public static <E> E longPoll(BlockingQueue<E> queue) {
        return poll(queue, LONG_POLL_MILLIS);
    }

    private static <E> E poll(BlockingQueue<E> queue, long millis) {
        try {
            // Null means the timeout passed, so a queue can never hand over a null item;
            // BlockingQueue rejects null on put.
            return queue.poll(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // As in offer, the flag is set again before the unchecked rethrow.
            Thread.currentThread().interrupt();
            throw CommonException.build(e, "Interrupted while polling a queue");
        }
    }
}
