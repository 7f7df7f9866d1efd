/*
 * Thrown by MacFinder.getMd5 when the MD5 algorithm is unavailable, wrapping the
 * NoSuchAlgorithmException as cause.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class NoHashException extends RuntimeException {

	public NoHashException() {
		super();
	}

	public NoHashException(String message, Throwable cause) {
		super(message, cause);
	}

	public NoHashException(String message) {
		super(message);
	}

	public NoHashException(Throwable cause) {
		super(cause);
	}

}
