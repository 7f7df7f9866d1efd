/*
 * Plain RuntimeException subclass; its constructors accept no arguments, a message, a cause, or
 * both, and pass them upward.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class ImportCertificateException extends RuntimeException {

	public ImportCertificateException() {
		super();
	}

	public ImportCertificateException(String message, Throwable cause) {
		super(message, cause);
	}

	public ImportCertificateException(String message) {
		super(message);
	}

	public ImportCertificateException(Throwable cause) {
		super(cause);
	}

}
