/*
 * Thrown by MacFinder.getHostName when the local host name or the whoami user name cannot be read;
 * constructors only delegate.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class HostNameNotFoundException extends RuntimeException {
	public HostNameNotFoundException() {
		super();
	}

	public HostNameNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public HostNameNotFoundException(String message) {
		super(message);
	}

	public HostNameNotFoundException(Throwable cause) {
		super(cause);
	}

}
