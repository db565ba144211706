package com.company.office365.outlook.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A Graph collection page: {"value": [...], "@odata.nextLink", "@odata.deltaLink", "@odata.count"}.
 * It extends BaseResponse so that a failed page still carries the "error" object and can be
 * handled like any single answer. T is the whole "value", in practice a List of items.
 */
public class ResponseBody<T> extends BaseResponse {

    /**
     * Kept fixed so serialized pages stay readable across builds.
     */
    private static final long serialVersionUID = 6086313771437040219L;

    /**
     * Graph names the item list "value".
     */
    @JsonProperty("value")
    private T values;

    /**
     * Set only while more pages follow.
     */
    @JsonProperty("@odata.nextLink")
    private String nextLink;

    /**
     * Sent only on the last page of a delta query; it starts the next incremental run.
     */
    @JsonProperty("@odata.deltaLink")
    private String deltaLink;

    /**
     * Present only when the request asked for $count=true.
     */
    @JsonProperty("@odata.count")
    private Long totalCount;

    /**
     * Null on a failed page that carries only "error".
     */
    public T getValues() {
        return values;
    }

    public void setValues(T values) {
        this.values = values;
    }

    public String getNextLink() {
        return nextLink;
    }

    public void setNextLink(String nextLink) {
        this.nextLink = nextLink;
    }

    public String getDeltaLink() {
        return deltaLink;
    }

    public void setDeltaLink(String deltaLink) {
        this.deltaLink = deltaLink;
    }

    /**
     * A Long rather than a long, so a missing count is null and not 0.
     */
    public Long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
