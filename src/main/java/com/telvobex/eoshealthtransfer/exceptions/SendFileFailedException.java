/*
 * Unchecked exception with a fixed serialVersionUID, so its serialized class version does not
 * depend on a computed hash; the four constructors forward message and cause to RuntimeException.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class SendFileFailedException extends RuntimeException {

    private static final long serialVersionUID = 6170507643867767733L;

    public SendFileFailedException() {
        super();
    }

    public SendFileFailedException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public SendFileFailedException(final String message) {
        super(message);
    }

    public SendFileFailedException(final Throwable cause) {
        super(cause);
    }

}
