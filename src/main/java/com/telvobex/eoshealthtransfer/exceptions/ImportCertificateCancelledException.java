/*
 * Unchecked exception carrying an optional message and cause; each of its four constructors calls
 * the matching RuntimeException constructor and adds nothing else.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class ImportCertificateCancelledException extends RuntimeException {

    public ImportCertificateCancelledException() {
        super();
    }

    public ImportCertificateCancelledException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public ImportCertificateCancelledException(final String message) {
        super(message);
    }

    public ImportCertificateCancelledException(final Throwable cause) {
        super(cause);
    }

}
