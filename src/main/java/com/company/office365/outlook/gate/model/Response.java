package com.company.office365.outlook.gate.model;

import com.company.product.util.ReflectionUtils;

import java.util.Map;

/**
 * One entry of a $batch answer: the id of the request it answers, its HTTP status, its headers
 * (Retry-After among them) and its body.
 */
public class Response<T> {

    /**
     * Matches the id of a request. Answers in a batch need not come in request order.
     */
    private String id;

    /**
     * The HTTP status of this entry alone, e.g. 200 or 429. It is 0 when the answer has no status.
     */
    private int status;

    /**
     * Null when the entry has no headers.
     */
    private Map<String, String> headers;

    /**
     * Null when the entry carries no body, e.g. a 204 answer.
     */
    private T body;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
