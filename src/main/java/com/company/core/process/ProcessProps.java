package com.company.core.process;

import com.company.product.util.Constants;

/**
 * Sizing of an AbstractProcess: its queue, how holders are packed and how many workers run.
 */
public class ProcessProps {

    private final int queueCapacity;
    /**
     * One second by default.
     */
    private long pollTimeoutMillis = Constants.MILLIS_IN_SECOND;
    /**
     * The defaults give one holder per pack and one worker, so holders are handled one at a time
     * in queue order.
     */
    private int maxPackSize = 1;
    private int overloadThreshold = 1;
    private int maxWorkerCount = 1;

    private ProcessProps(int queueCapacity) {
        // The capacity has no default and must be given.
        this.queueCapacity = queueCapacity;
    }

    /**
     * @param queueCapacity holders that may wait; handle blocks while the queue is full
     */
    public static ProcessProps create(int queueCapacity) {
        return new ProcessProps(queueCapacity);
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }

    public long getPollTimeoutMillis() {
        return pollTimeoutMillis;
    }

    /**
     * How long a worker waits for a pack to fill once it has its first holder, and how long an
     * idle worker waits for one before it ends.
     */
    public ProcessProps setPollTimeoutMillis(long pollTimeoutMillis) {
        this.pollTimeoutMillis = pollTimeoutMillis;
        return this;
    }

    public int getMaxPackSize() {
        return maxPackSize;
    }

    /**
     * Most holders one worker call gets.
     */
    public ProcessProps setMaxPackSize(int maxPackSize) {
        // Values below 1 count as 1 when deciding to start workers, and a pack always holds at
        // least its first holder.
        this.maxPackSize = maxPackSize;
        return this;
    }

    public int getOverloadThreshold() {
        return overloadThreshold;
    }

    /**
     * Full packs that may wait in the queue per running worker before another worker starts.
     */
    public ProcessProps setOverloadThreshold(int overloadThreshold) {
        this.overloadThreshold = overloadThreshold;
        return this;
    }

    public int getMaxWorkerCount() {
        return maxWorkerCount;
    }

    /**
     * Bounds only extra workers; a first worker always starts when none runs.
     */
    public ProcessProps setMaxWorkerCount(int maxWorkerCount) {
        this.maxWorkerCount = maxWorkerCount;
        return this;
    }
}
