/*
 * Unchecked exception holding only what RuntimeException holds; the no-argument form leaves both
 * message and cause null.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class ServiceFileNotFoundException extends RuntimeException {

	public ServiceFileNotFoundException() {
		super();
	}

	public ServiceFileNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServiceFileNotFoundException(String message) {
		super(message);
	}

	public ServiceFileNotFoundException(Throwable cause) {
		super(cause);
	}

}
