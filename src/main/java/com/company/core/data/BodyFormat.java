package com.company.core.data;

/**
 * How the body of a GateCriteria is sent.
 */
public enum BodyFormat {
    /** an object written as JSON */
    OBJECT,
    /** a JSON string sent as it is */
    JSON,
    /** a list of NameValuePair sent url-encoded */
    FORM,
    /** a multipart form */
    MULTIPART,
    /** raw bytes */
    BYTE_ARRAY,
    /** the content of a file */
    FILE
}
