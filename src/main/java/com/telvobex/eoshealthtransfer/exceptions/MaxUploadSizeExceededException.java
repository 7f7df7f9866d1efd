/*
 * Unchecked exception with a fixed serialVersionUID, so serialized instances keep a stable class
 * version. The four-argument constructor also lets callers disable suppression and writable stack
 * traces, while the others forward message and cause.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class MaxUploadSizeExceededException extends RuntimeException {

    private static final long serialVersionUID = 415897198119824968L;

    public MaxUploadSizeExceededException() {
        super();
    }

    public MaxUploadSizeExceededException(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public MaxUploadSizeExceededException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public MaxUploadSizeExceededException(final String message) {
        super(message);
    }

    public MaxUploadSizeExceededException(final Throwable cause) {
        super(cause);
    }

}
