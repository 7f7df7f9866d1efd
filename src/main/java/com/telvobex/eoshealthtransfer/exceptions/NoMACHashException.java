/*
 * Unchecked exception named in the throws clause of MacFinder.getMD5ofMAC; its constructors just
 * forward to RuntimeException.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class NoMACHashException extends RuntimeException {

	public NoMACHashException() {
		super();
	}

	public NoMACHashException(String message, Throwable cause) {
		super(message, cause);
	}

	public NoMACHashException(String message) {
		super(message);
	}

	public NoMACHashException(Throwable cause) {
		super(cause);
	}

}
