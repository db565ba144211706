package com.company.core;

import com.company.core.data.Statistic;
import com.company.core.data.StatisticGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timing statistics of the process, by name, shared by all sessions.
 */
public final class ManagementStatistic {

    private static final Logger LOGGER = LoggerFactory.getLogger(ManagementStatistic.class);
    private static final Map<String, Statistic> STATISTICS = new ConcurrentHashMap<>();

    private ManagementStatistic() {
    }

    public static Statistic createStatistic(String name, StatisticGroup group) {
        // The first call for a name fixes its group; later calls with that name return the same
        // Statistic and ignore the group passed.
        return STATISTICS.computeIfAbsent(name, key -> new Statistic(key, group));
    }

    /**
     * Adds one interaction of the given duration; the label says what it was for in the debug log.
     */
    public static void updateStatistic(Statistic statistic, long elapsedMillis, String label) {
        statistic.addInteractionTime(elapsedMillis);
        // The arguments are formatted only when debug logging is enabled.
        LOGGER.debug("{}: {} took {} ms", statistic.getName(), label, elapsedMillis);
    }
}
