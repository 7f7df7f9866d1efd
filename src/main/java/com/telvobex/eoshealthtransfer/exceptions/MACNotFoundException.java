/*
 * Thrown by MacFinder when no MAC address is found and when the MAC or hostname hashing paths
 * fail; constructors only delegate.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class MACNotFoundException extends RuntimeException {

	public MACNotFoundException() {
		super();
	}

	public MACNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public MACNotFoundException(String message) {
		super(message);
	}

	public MACNotFoundException(Throwable cause) {
		super(cause);
	}

}
