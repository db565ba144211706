/*
 * Request body for converting item ids from one id type to another.
 */
package com.company.office365.outlook.gate.model.item;

import java.util.List;

public class ImmutableIdRequest {

    /**
     * Ids to convert, all of the source type.
     */
    private List<String> inputIds;

    /**
     * Field names are used as JSON keys unchanged, since nothing here renames them.
     */
    private String targetIdType;

    private String sourceIdType;

    public List<String> getInputIds() {
        return inputIds;
    }

    public void setInputIds(List<String> inputIds) {
        this.inputIds = inputIds;
    }

    public String getTargetIdType() {
        return targetIdType;
    }

    public void setTargetIdType(String targetIdType) {
        this.targetIdType = targetIdType;
    }

    public String getSourceIdType() {
        return sourceIdType;
    }

    public void setSourceIdType(String sourceIdType) {
        this.sourceIdType = sourceIdType;
    }
}
