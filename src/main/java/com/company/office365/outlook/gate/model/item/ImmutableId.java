package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

/**
 * One result of translateExchangeIds: the id sent and the id it translates to. A failed entry
 * carries the inherited error instead of targetId.
 */
public class ImmutableId extends BaseResponse {

    private static final long serialVersionUID = -7745260311348563398L;

    /**
     * Echoes the id that was sent, so each result can be matched to its request by value.
     */
    private String sourceId;

    /**
     * Null on a failed entry; check getError first.
     */
    private String targetId;

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
