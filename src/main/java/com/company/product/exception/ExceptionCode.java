package com.company.product.exception;

/**
 * Classification of a {@link CommonException}, used by callers to decide between skip, retry and
 * abort. Shared by all plug-ins, so it also carries codes this module never raises.
 */
public enum ExceptionCode {
    /** No specific classification. */
    DEFAULT,
    /** HTTP 404 or an equivalent "not found" answer. */
    RESOURCE_NOT_FOUND,
    /** HTTP 410: the item or delta token no longer exists. */
    RESOURCE_GONE,
    /** An item looked up by id does not exist. */
    ITEM_NOT_FOUND,
    /** A response or document could not be parsed. */
    PARSE,
    /** A value could not be converted between its stored and transfer forms. */
    CONVERT,
    /** The retry budget of an operation is used up. */
    RETRY_REACHED,
    /** The operation or value is not supported. */
    NOT_SUPPORTED,
    /** HTTP 413. */
    LARGE_PAYLOAD,
    /** The payload is below the service's minimum size. */
    SMALL_SIZE,
    /** The service rejected the content itself. */
    INVALID_CONTENT,
    /** The service's item size limit is exceeded. */
    MESSAGE_SIZE_EXCEEDED,
    /** An upload request was refused, e.g. an item count limit was hit. */
    BAD_UPLOAD_REQUEST,
    /** Missing application permissions. */
    INSUFFICIENT_PERMISSIONS,
    /** HTTP 403. */
    FORBIDDEN,
    /** The operation is not allowed on the target. */
    NOT_ALLOWED,
    /** The target is locked. */
    LOCKED,
    /** Token acquisition failed. */
    OAUTH2,
    /** HTTP 429 / service throttling. */
    THROTTLING,
    /** The tenant's API quota is exceeded. */
    MS_API_QUOTA_EXCEEDED,
    /** HTTP 5xx from MS Graph. */
    MS_GRAPH_INTERNAL_ERROR,
    /** EWS is switched off for the mailbox or tenant. */
    MS_EWS_DISABLED,
    /** The token's audience does not match the resource. */
    INVALID_AUDIENCE_FOR_RESOURCE,
    /** A list was created from an unsupported template. */
    INVALID_LIST_TEMPLATE,
    /** A group is not usable for the operation. */
    INVALID_GROUP
}
