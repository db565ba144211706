/*
 * Keeps running totals of interaction time for one named statistic in a group: how many
 * interactions there were, their summed milliseconds and the longest single duration. The calc
 * methods measure from a start time to now, and the add methods take an elapsed time directly;
 * both feed the same counters. Each counter is atomic and updated on its own, so concurrent adds
 * are all counted.
 */
package com.company.core.data;

import com.company.product.util.DatetimeUtils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Time spent on one kind of interaction and how many interactions it covered.
 */
public class Statistic {

    private final String name;
    private final StatisticGroup group;
    private final AtomicLong count = new AtomicLong();
    private final AtomicLong totalMillis = new AtomicLong();
    private final AtomicLong maxMillis = new AtomicLong();

    public Statistic(String name, StatisticGroup group) {
        this.name = name;
        this.group = group;
    }

    /**
     * Adds the time elapsed since the given start for one interaction.
     */
    public void calcInteractionTime(long startMillis) {
        calcInteractionTime(startMillis, 1);
    }

    public void calcInteractionTime(long startMillis, int count) {
        // Elapsed time is the clock now minus the start, e.g. a start of 1000 read at 1250 adds
        // 250ms.
        addInteractionTime(DatetimeUtils.nowMillis() - startMillis, count);
    }

    public void addInteractionTime(long elapsedMillis) {
        addInteractionTime(elapsedMillis, 1);
    }

    public void addInteractionTime(long elapsedMillis, int count) {
        this.count.addAndGet(count);
        totalMillis.addAndGet(elapsedMillis);
        // One call counts as one sample for the maximum even when it covers several interactions,
        // so add(30) then add(50, 2) gives count 3, total 80ms and max 50ms.
        maxMillis.accumulateAndGet(elapsedMillis, Math::max);
    }

    public String getName() {
        return name;
    }

    public long getCount() {
        return count.get();
    }

    public long getTotalMillis() {
        return totalMillis.get();
    }

    public long getMaxMillis() {
        return maxMillis.get();
    }

    @Override
    public String toString() {
        return String.format("%s %s: count=%d, total=%dms, max=%dms", group, name, getCount(), getTotalMillis(), getMaxMillis());
    }
}
