// Stand-in for Exchange Web Services: an error answered with an EWS response code.
package com.company.stubs.ews;

import com.company.stubs.mailbox.MailboxException;

/**
 * An error of one response message (ResponseClass="Error" with ResponseCode and MessageText), as
 * EWS answers a bad id or a refused change while the other ids of the request still succeed.
 */
class EwsException extends RuntimeException {

    private final String responseCode;

    EwsException(String responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    String getResponseCode() {
        return responseCode;
    }

    static EwsException itemNotFound() {
        return new EwsException("ErrorItemNotFound", "The specified object was not found in the store., The process failed to get the correct properties.");
    }

    static EwsException folderNotFound() {
        return new EwsException("ErrorFolderNotFound", "The specified folder could not be found in the store.");
    }

    static EwsException invalidRequest(String message) {
        return new EwsException("ErrorInvalidRequest", message);
    }

    /** The EWS form of a refusal by the mailbox model. */
    static EwsException of(MailboxException e) {
        return switch (e.getReason()) {
            case NOT_FOUND -> e.getMessage() != null && e.getMessage().contains("folder") ? folderNotFound() : itemNotFound();
            case FOLDER_EXISTS -> new EwsException("ErrorFolderExists", "A folder with the specified name already exists.");
            case INVALID -> new EwsException("ErrorInvalidRequest", e.getMessage());
        };
    }

    /**
     * A failure of the whole request, answered as a SOAP fault with HTTP 500 (schema errors, an
     * unknown impersonated user), as Exchange does.
     */
    static final class Fault extends EwsException {
        Fault(String responseCode, String message) {
            super(responseCode, message);
        }
    }
}
