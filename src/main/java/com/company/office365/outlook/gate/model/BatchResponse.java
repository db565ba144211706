/*
 * Generic holder for a batch reply, keeping one Response per request in the batch.
 */
package com.company.office365.outlook.gate.model;

import java.util.List;

public class BatchResponse <T> {

    /**
     * Stays null until set, whether by a caller or by deserialization.
     */
    private List<Response<T>> responses;

    public List<Response<T>> getResponses() {
        return responses;
    }

    public void setResponses(List<Response<T>> responses) {
        this.responses = responses;
    }
}
