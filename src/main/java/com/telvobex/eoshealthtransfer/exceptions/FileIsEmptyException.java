/*
 * Extends RuntimeException, so it is unchecked and needs no throws clause; each constructor only
 * passes its arguments to the superclass.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class FileIsEmptyException extends RuntimeException {

	public FileIsEmptyException() {
		super();
	}

	public FileIsEmptyException(String message, Throwable cause) {
		super(message, cause);
	}

	public FileIsEmptyException(String message) {
		super(message);
	}

	public FileIsEmptyException(Throwable cause) {
		super(cause);
	}

}
