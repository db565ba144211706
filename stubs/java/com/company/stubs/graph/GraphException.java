// Stand-in for MS Graph: an error answer ({"error":{"code","message"}}) raised by a route.
package com.company.stubs.graph;

/**
 * Raised by a route to answer with Graph's error body and an HTTP status.
 */
public final class GraphException extends RuntimeException {

    private final int status;
    private final String code;

    public GraphException(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    public int getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    static GraphException notFound(String what) {
        return new GraphException(404, "ErrorItemNotFound", "The specified object was not found in the store. (" + what + ")");
    }

    static GraphException badRequest(String message) {
        return new GraphException(400, "BadRequest", message);
    }

    static GraphException noSegment(String segment) {
        return new GraphException(400, "BadRequest", "Resource not found for the segment '" + segment + "'.");
    }

    static GraphException methodNotAllowed() {
        return new GraphException(405, "ErrorInvalidRequest", "The OData request is not supported.");
    }
}
