/*
 * Runtime exception that adds no fields or logic; constructors forward their arguments to the
 * superclass unchanged.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class KeyStoreNotOpenException extends RuntimeException {

	public KeyStoreNotOpenException() {
		super();
	}

	public KeyStoreNotOpenException(String message, Throwable cause) {
		super(message, cause);
	}

	public KeyStoreNotOpenException(String message) {
		super(message);
	}

	public KeyStoreNotOpenException(Throwable cause) {
		super(cause);
	}

}
