/*
 * Unchecked exception whose constructors pass their arguments straight to RuntimeException; the
 * four-argument form also lets a caller switch off suppressed-exception recording and stack trace
 * capture.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class AttachementNotFoundException extends RuntimeException {

    public AttachementNotFoundException() {
        super();
    }

    public AttachementNotFoundException(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public AttachementNotFoundException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public AttachementNotFoundException(final String message) {
        super(message);
    }

    public AttachementNotFoundException(final Throwable cause) {
        super(cause);
    }

}
