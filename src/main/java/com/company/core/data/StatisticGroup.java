package com.company.core.data;

/**
 * Group a statistic is reported under.
 */
public enum StatisticGroup {
    /**
     * The only group; it is printed in front of the name in Statistic.toString.
     */
    REST
}
