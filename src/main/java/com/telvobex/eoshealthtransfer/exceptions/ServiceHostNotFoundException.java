/*
 * Unchecked exception; each constructor delegates to the RuntimeException constructor with the
 * same parameter list and adds no state.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class ServiceHostNotFoundException extends RuntimeException {

	public ServiceHostNotFoundException() {
		super();
	}

	public ServiceHostNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServiceHostNotFoundException(String message) {
		super(message);
	}

	public ServiceHostNotFoundException(Throwable cause) {
		super(cause);
	}

}
