package com.company.core.process;

import com.company.product.exception.CommonException;
import com.company.product.util.QueueUtils;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * A queue of holders shared by any number of callers and the workers that handle them in packs.
 * handle queues a holder and returns at once; a worker thread takes up to maxPackSize holders,
 * waiting at most pollTimeout for the pack to fill, and passes them to {@link #worker}, which
 * completes each holder or offers it again for a later pack.
 * <p>
 * Workers are daemon threads started on demand: one as soon as a holder waits, another (up to
 * maxWorkerCount) while more than overloadThreshold full packs wait per running worker. A worker
 * that finds no holder for a poll timeout ends, so an idle process holds no thread and needs no
 * shutdown.
 */
public abstract class AbstractProcess<H, I> {

    protected final Logger logger;

    private final String name;
    private final ProcessProps props;
    private final BlockingQueue<ProcessHolder<H, I>> queue;
    private final AtomicInteger threadIndex = new AtomicInteger();
    // Changed only under the lock of this process, so starting and ending workers cannot leave a
    // queued holder without a worker.
    private int workerCount;

    public AbstractProcess(Logger logger, String name, ProcessProps props) {
        this.logger = logger;
        this.name = name;
        this.props = props;
        // Bounded: offer waits while queueCapacity holders are queued.
        this.queue = new LinkedBlockingQueue<>(props.getQueueCapacity());
    }

    /**
     * Handles one pack. Each holder is to be completed (successful/failed) or offered again; a
     * holder left without either gets a failure, and when this throws every such holder fails
     * with the exception.
     */
    protected abstract void worker(List<ProcessHolder<H, I>> pack) throws Exception;

    /**
     * Queues the request; waits only while the queue is full.
     */
    public ProcessHolder<H, I> handle(H holder) {
        ProcessHolder<H, I> processHolder = new ProcessHolder<>(holder);
        offer(processHolder);
        return processHolder;
    }

    /**
     * Queues a holder (again) for a later pack.
     */
    protected void offer(ProcessHolder<H, I> processHolder) {
        // Counted before queuing, so run sees a changed count for any holder a worker offers again
        // during its pack.
        processHolder.offerCount++;
        QueueUtils.offer(processHolder, queue);
        // Runs after every offer, including offers made again from inside a worker.
        startWorkers();
    }

    private synchronized void startWorkers() {
        // E.g. overloadThreshold 2 and maxPackSize 10 give 20: with one worker a second starts
        // once more than 20 holders wait, with two a third once more than 40. Settings below 1
        // count as 1, so the product is never 0.
        int overload = Math.max(1, props.getOverloadThreshold()) * Math.max(1, props.getMaxPackSize());
        // A worker always starts when none runs, even if maxWorkerCount is below 1.
        if (workerCount == 0 || (workerCount < props.getMaxWorkerCount() && queue.size() > workerCount * overload)) {
            workerCount++;
            // Threads are named name-1, name-2 and so on; an index is never reused.
            Thread thread = new Thread(this::work, name + "-" + threadIndex.incrementAndGet());
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void work() {
        try {
            while (true) {
                ProcessHolder<H, I> first = queue.poll(props.getPollTimeoutMillis(), TimeUnit.MILLISECONDS);
                if (first == null) {
                    synchronized (this) {
                        // A holder offered after the poll gave up still finds this worker running.
                        if (queue.isEmpty()) {
                            workerCount--;
                            return;
                        }
                    }
                    continue;
                }
                // Failures of worker are caught in run, so the thread goes on with the next pack.
                run(collectPack(first));
            }
        } catch (InterruptedException ex) {
            // An interrupt ends this worker; giving back the count lets the next offer start
            // another.
            Thread.currentThread().interrupt();
            synchronized (this) {
                workerCount--;
            }
        }
    }

    private List<ProcessHolder<H, I>> collectPack(ProcessHolder<H, I> first) throws InterruptedException {
        List<ProcessHolder<H, I>> pack = new ArrayList<>();
        pack.add(first);
        // The deadline runs from the first holder: with 1000 ms a pack waits at most one second in
        // all, not per holder.
        long deadline = System.currentTimeMillis() + props.getPollTimeoutMillis();
        while (pack.size() < props.getMaxPackSize()) {
            long wait = deadline - System.currentTimeMillis();
            // Past the deadline only holders already waiting are taken, with no wait.
            ProcessHolder<H, I> next = wait > 0 ? queue.poll(wait, TimeUnit.MILLISECONDS) : queue.poll();
            if (next == null) {
                break;
            }
            pack.add(next);
        }
        return pack;
    }

    private void run(List<ProcessHolder<H, I>> pack) {
        // The worker may reorder and shrink its list, so the outcome is checked against what it
        // was given.
        Map<ProcessHolder<H, I>, Integer> offers = new IdentityHashMap<>();
        pack.forEach(holder -> offers.put(holder, holder.offerCount));
        Throwable failure = null;
        try {
            worker(pack);
        } catch (Throwable th) {
            logger.error("Process \"{}\" failed: {}", name, th.getMessage(), th);
            failure = th;
        }
        for (Map.Entry<ProcessHolder<H, I>, Integer> entry : offers.entrySet()) {
            ProcessHolder<H, I> holder = entry.getKey();
            // A changed count means the holder was offered again and belongs to a later pack.
            if (holder.isFinished() || holder.offerCount != entry.getValue()) {
                continue;
            }
            // When worker threw, unfinished holders get its exception; otherwise a "no result"
            // failure.
            holder.failed(failure != null ? failure
                    : CommonException.build("Process \"%s\" gave no result for \"%s\"", name, holder.getHolder()));
        }
    }
}
