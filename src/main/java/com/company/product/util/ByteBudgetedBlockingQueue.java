package com.company.product.util;

import java.util.AbstractQueue;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.ToLongFunction;

/**
 * A FIFO blocking queue bounded twice: by the number of items and by the summed weight (bytes) of
 * the items it holds. Producers wait while either budget is used up, so a few very large items
 * cannot exhaust the heap while small ones still flow at the full item count.
 * <p>
 * An item heavier than the whole byte budget is still admitted into an empty queue; otherwise it
 * could never pass and its producer would wait forever.
 */
public class ByteBudgetedBlockingQueue<E> extends AbstractQueue<E> implements BlockingQueue<E> {

    private final int maxItems;
    private final long byteCapacity;
    private final ToLongFunction<? super E> weigher;

    /**
     * Items with the weight measured when they entered, so the budget is returned exactly even if
     * an item's weight changes while queued.
     */
    private final ArrayDeque<Entry<E>> entries = new ArrayDeque<>();
    /**
     * Sum of the weights recorded in entries; read and written only under lock.
     */
    private long bytesInUse;

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition notEmpty = lock.newCondition();
    private final Condition notFull = lock.newCondition();

    public ByteBudgetedBlockingQueue(int maxItems, long byteCapacity, ToLongFunction<? super E> weigher) {
        if (maxItems <= 0 || byteCapacity <= 0) {
            throw new IllegalArgumentException("Capacities must be positive");
        }
        this.maxItems = maxItems;
        this.byteCapacity = byteCapacity;
        this.weigher = Objects.requireNonNull(weigher);
    }

    /**
     * Summed weight of the items currently queued.
     */
    public long estimatedBytesInUse() {
        lock.lock();
        try {
            // Read under the lock, so a concurrent update never shows half-written.
            return bytesInUse;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean offer(E e) {
        // Null items are refused because poll and peek use null to mean empty.
        Objects.requireNonNull(e);
        // Weighed before locking, so a slow weigher does not hold up other threads. It is called
        // once per item.
        long weight = weigh(e);
        lock.lock();
        try {
            // Never waits: gives false when either budget is used up.
            if (!fits(weight)) {
                return false;
            }
            enqueue(e, weight);
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        Objects.requireNonNull(e);
        long weight = weigh(e);
        long nanos = unit.toNanos(timeout);
        lock.lockInterruptibly();
        try {
            // Rechecked after every wake-up, since another producer may have used the freed space
            // first, or the wake-up may be spurious.
            while (!fits(weight)) {
                if (nanos <= 0) {
                    return false;
                }
                // awaitNanos returns the time left, so all the waits together never exceed the
                // timeout.
                nanos = notFull.awaitNanos(nanos);
            }
            enqueue(e, weight);
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void put(E e) throws InterruptedException {
        Objects.requireNonNull(e);
        long weight = weigh(e);
        lock.lockInterruptibly();
        try {
            // Rechecked after every wake-up; the wait ends only on interrupt or when the item
            // fits.
            while (!fits(weight)) {
                notFull.await();
            }
            enqueue(e, weight);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E poll() {
        lock.lock();
        try {
            return entries.isEmpty() ? null : dequeue();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        lock.lockInterruptibly();
        try {
            while (entries.isEmpty()) {
                if (nanos <= 0) {
                    return null;
                }
                nanos = notEmpty.awaitNanos(nanos);
            }
            return dequeue();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E take() throws InterruptedException {
        lock.lockInterruptibly();
        try {
            while (entries.isEmpty()) {
                notEmpty.await();
            }
            return dequeue();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E peek() {
        lock.lock();
        try {
            Entry<E> head = entries.peekFirst();
            return head == null ? null : head.item;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int size() {
        lock.lock();
        try {
            return entries.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Free item slots; the byte budget may still make an offer wait.
     */
    @Override
    public int remainingCapacity() {
        lock.lock();
        try {
            return maxItems - entries.size();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean remove(Object o) {
        lock.lock();
        try {
            Iterator<Entry<E>> it = entries.iterator();
            while (it.hasNext()) {
                Entry<E> entry = it.next();
                // Only the first equal item is removed. A null argument never matches.
                if (entry.item.equals(o)) {
                    it.remove();
                    release(entry);
                    return true;
                }
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void clear() {
        lock.lock();
        try {
            entries.clear();
            // All budget is free at once, so every waiting producer is woken.
            bytesInUse = 0;
            notFull.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int drainTo(Collection<? super E> c) {
        return drainTo(c, Integer.MAX_VALUE);
    }

    @Override
    public int drainTo(Collection<? super E> c, int maxElements) {
        Objects.requireNonNull(c);
        // Required by the BlockingQueue contract: a queue cannot drain into itself.
        if (c == this) {
            throw new IllegalArgumentException();
        }
        lock.lock();
        try {
            int n = 0;
            while (n < maxElements && !entries.isEmpty()) {
                c.add(dequeue());
                n++;
            }
            return n;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Iterates over a snapshot; removing through the iterator is not supported.
     */
    @Override
    public Iterator<E> iterator() {
        lock.lock();
        try {
            Collection<E> snapshot = new ArrayList<>(entries.size());
            for (Entry<E> entry : entries) {
                snapshot.add(entry.item);
            }
            // Later queue changes are not seen. Iterator remove throws
            // UnsupportedOperationException.
            return Collections.unmodifiableCollection(snapshot).iterator();
        } finally {
            lock.unlock();
        }
    }

    private long weigh(E e) {
        // A negative weight counts as 0, so it cannot hand back budget it never took.
        return Math.max(0, weigher.applyAsLong(e));
    }

    private boolean fits(long weight) {
        // Checked first: a queue with no item slots refuses even a weightless item.
        if (entries.size() >= maxItems) {
            return false;
        }
        // An empty queue admits any weight. With a capacity of 100, a 500-byte item enters and
        // bytesInUse reads 500 until it leaves, so nothing else enters meanwhile.
        return entries.isEmpty() || bytesInUse + weight <= byteCapacity;
    }

    private void enqueue(E e, long weight) {
        entries.addLast(new Entry<>(e, weight));
        bytesInUse += weight;
        // One item can feed one consumer, so a single signal is enough.
        notEmpty.signal();
    }

    private E dequeue() {
        Entry<E> entry = entries.pollFirst();
        release(entry);
        return entry.item;
    }

    /**
     * Freed budget may let any waiting producer in (a light one even when a heavy one still
     * waits), so all are woken.
     */
    private void release(Entry<E> entry) {
        bytesInUse -= entry.weight;
        notFull.signalAll();
    }

    private record Entry<E>(E item, long weight) {
    }
}
