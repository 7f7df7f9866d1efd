/*
 * Thrown by MacFinder.getMd5OfHostName to wrap a failed host name lookup or a failed hash;
 * constructors only delegate.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class NoHostNameHashException extends RuntimeException {

	public NoHostNameHashException() {
		super();
	}

	public NoHostNameHashException(String message, Throwable cause) {
		super(message, cause);
	}

	public NoHostNameHashException(String message) {
		super(message);
	}

	public NoHostNameHashException(Throwable cause) {
		super(cause);
	}

}
