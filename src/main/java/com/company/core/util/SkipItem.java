package com.company.core.util;

import org.springframework.http.HttpStatus;

/**
 * An entry of a listing that the service could not give (its page answered with an error), as
 * the listing hands it to the caller's skip callback.
 */
public class SkipItem {

    private final String url;
    /**
     * The status of the failed page, kept as given.
     */
    private final HttpStatus statusCode;

    public SkipItem(String url, HttpStatus statusCode) {
        this.url = url;
        this.statusCode = statusCode;
    }

    /**
     * The page address that failed.
     */
    public String getUrl() {
        return url;
    }

    public HttpStatus getStatusCode() {
        return statusCode;
    }
}
