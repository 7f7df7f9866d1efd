/*
 * Runtime exception with no logic of its own; every constructor forwards its message, cause or
 * both to RuntimeException.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class ExtractFileNameException extends RuntimeException {

	public ExtractFileNameException() {
		super();
	}

	public ExtractFileNameException(String message, Throwable cause) {
		super(message, cause);
	}

	public ExtractFileNameException(String message) {
		super(message);
	}

	public ExtractFileNameException(Throwable cause) {
		super(cause);
	}

}
