package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

/**
 * The online meeting details of an event; only the conference id is kept.
 */
public class OnlineMeetingInfo implements Serializable {

    /**
     * The value is fixed, so serialized copies stay readable after compatible field changes.
     */
    private static final long serialVersionUID = -8829107380946302951L;

    private String conferenceId;

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
