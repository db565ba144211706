package com.company.office365.outlook.data;

/**
 * Identifier type indicating service of used id.
 */
public enum EwsIdType {

    /**
     * Identifier used by the EWS-based Exchange service.
     */
    EWS,

    /**
     * Identifier used by the REST-based Exchange service.
     */
    REST

}
