/*
 * Unchecked exception offering the four common RuntimeException constructors, each handing message
 * and cause unchanged to the superclass.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class CreateServerListFailedException extends RuntimeException {

	public CreateServerListFailedException() {
		super();
	}

	public CreateServerListFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public CreateServerListFailedException(String message) {
		super(message);
	}

	public CreateServerListFailedException(Throwable cause) {
		super(cause);
	}

}
