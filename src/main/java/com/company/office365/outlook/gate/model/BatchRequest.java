/*
 * Collects batch entries in a list that starts empty, so addBatch works right away and each call
 * appends at the end.
 */
package com.company.office365.outlook.gate.model;

import com.company.product.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of a POST to $batch: {"requests": [...]}, in the order added.
 */
public class BatchRequest {

    private List<Request> requests = new ArrayList<>();

    public void addBatch(Request request) {
        requests.add(request);
    }

    public List<Request> getRequests() {
        return requests;
    }

    /**
     * Replaces the list that later addBatch calls append to; null here makes the next addBatch
     * throw.
     */
    public void setRequests(List<Request> requests) {
        this.requests = requests;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
