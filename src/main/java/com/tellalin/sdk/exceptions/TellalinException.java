package com.tellalin.sdk.exceptions;

/**
 * Checked failure of an SDK operation; the message is usually an ErrorCode text.
 */
public class TellalinException extends Exception {

    /**
     * Only the message is kept; no cause exception is attached.
     */
    public TellalinException(String message) {
        super(message);
    }
}
