package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * An attendee's or the owner's answer to an event: the response ("none", "organizer",
 * "accepted", ...) and when it was given. Graph sends "0001-01-01T00:00:00Z" for no answer.
 */
public class ResponseStatus implements Serializable {

    private static final long serialVersionUID = 3120917736415690123L;

    private String response;

    /**
     * Without an answer this is not null but holds the year-1 placeholder, so check the response
     * before using the time.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, timezone = "UTC")
    private Timestamp time;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Timestamp getTime() {
        return time;
    }

    public void setTime(Timestamp time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
