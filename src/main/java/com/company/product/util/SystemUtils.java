package com.company.product.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

/**
 * JVM figures used for before/after deltas in stage statistics.
 */
public final class SystemUtils {

    private SystemUtils() {
    }

    public static long heapUsedBytes() {
        // Counts unreachable objects not yet collected, so a delta can drop after a collection.
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
    }

    /**
     * Accumulated collection time of all collectors since JVM start.
     */
    public static long totalGcTimeMillis() {
        long total = 0;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            long time = bean.getCollectionTime();
            // getCollectionTime returns -1 when a collector reports no time; adding it would
            // shrink the sum.
            if (time > 0) {
                total += time;
            }
        }
        return total;
    }
}
