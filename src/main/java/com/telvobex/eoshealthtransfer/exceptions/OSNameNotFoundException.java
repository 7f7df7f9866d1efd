/*
 * Unchecked exception named in the throws clause of MacFinder.getOperatingSystem; constructors
 * pass their arguments to RuntimeException.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class OSNameNotFoundException extends RuntimeException {

	public OSNameNotFoundException() {
		super();
	}

	public OSNameNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public OSNameNotFoundException(String message) {
		super(message);
	}

	public OSNameNotFoundException(Throwable cause) {
		super(cause);
	}

}
