package com.company.core.data;

import com.company.product.api.plugin.features.job.JobConstants;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Progress of one kind of item in a job: how many were found, processed and saved, and when the
 * work on them started and finished. Several infos of one logical step are merged for the report.
 */
public class DetailedInfo {

    private final JobConstants.EXECUTION_LOGICAL_STEP step;
    /**
     * Atomic counters, so handlers on several threads add to them without a lock.
     */
    private final AtomicLong discoveredCount = new AtomicLong();
    private final AtomicLong processedCount = new AtomicLong();
    private final AtomicLong savedCount = new AtomicLong();
    /**
     * Volatile, as the report reads these from another thread.
     */
    private volatile Date started;
    private volatile Date finished;
    private volatile boolean enabled = true;

    public DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP step) {
        this.step = step;
    }

    public JobConstants.EXECUTION_LOGICAL_STEP getStep() {
        return step;
    }

    public AtomicLong getDiscoveredCount() {
        return discoveredCount;
    }

    public AtomicLong getProcessedCount() {
        return processedCount;
    }

    public AtomicLong getSavedCount() {
        return savedCount;
    }

    /**
     * Only the first start counts, so a step resumed by a second handler keeps its start time.
     */
    public void started() {
        if (started == null) {
            started = new Date();
        }
        // Starting again clears the finish time, so getFinished is null while the step runs again.
        finished = null;
    }

    public void finished() {
        // Each call moves the finish time; the last call wins.
        finished = new Date();
    }

    public Date getStarted() {
        return started;
    }

    /**
     * Null until the work on these items has finished.
     */
    public Date getFinished() {
        return finished;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
