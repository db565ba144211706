/*
 * Carries the settings for an Exchange Web Services item search: a filter supplied by the caller,
 * a result limit and a cbt flag. getFilter does not return the stored filter on its own. It ANDs
 * that filter with a clause that drops any item whose item class contains "booking" in any letter
 * case.
 */
package com.company.office365.outlook.data;

import microsoft.exchange.webservices.data.core.enumeration.search.ComparisonMode;
import microsoft.exchange.webservices.data.core.enumeration.search.ContainmentMode;
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

/**
 * Configuration for Exchange Web Services.
 */
public class EwsConfig {

    private SearchFilter.RelationalFilter filter;
    private int limit;
    private boolean cbtFilter;

    public EwsConfig(SearchFilter.RelationalFilter filter, int limit, boolean cbtFilter) {
        this.filter = filter;
        this.limit = limit;
        this.cbtFilter = cbtFilter;
    }

    /**
     * Each call builds a new collection. For example, an item whose class contains "Booking" is
     * excluded even when it matches the stored filter, because IgnoreCase ignores casing and
     * Substring matches the text anywhere in the class.
     */
    public SearchFilter.SearchFilterCollection getFilter() {
        SearchFilter filterClass = new SearchFilter.Not(
                new SearchFilter.ContainsSubstring(ItemSchema.ItemClass, "booking", ContainmentMode.Substring, ComparisonMode.IgnoreCase));
        return new SearchFilter.SearchFilterCollection(LogicalOperator.And, new SearchFilter[]{filter, filterClass});
    }

    public int getLimit() {
        return limit;
    }

    public boolean isCbtFilter() {
        return cbtFilter;
    }
}
