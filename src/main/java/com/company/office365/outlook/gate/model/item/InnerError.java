/*
 * Error detail with a request id and a timestamp.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;

public class InnerError {

    /**
     * A hyphenated key cannot be a Java name, hence the explicit mapping.
     */
    @JsonProperty("request-id")
    private String requestId;

    /**
     * Parses whole-second timestamps, with no fraction or offset.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Timestamp date;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Timestamp getDate() {
        return date;
    }

    public void setDate(Timestamp date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
