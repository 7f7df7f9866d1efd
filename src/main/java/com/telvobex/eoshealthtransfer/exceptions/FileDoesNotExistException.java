/*
 * Unchecked, so methods may throw it without declaring it; the constructors only forward message
 * and cause to RuntimeException.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class FileDoesNotExistException extends RuntimeException {

	public FileDoesNotExistException() {
		super();
	}

	public FileDoesNotExistException(String message, Throwable cause) {
		super(message, cause);
	}

	public FileDoesNotExistException(String message) {
		super(message);
	}

	public FileDoesNotExistException(Throwable cause) {
		super(cause);
	}

}
