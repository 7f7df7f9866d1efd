/*
 * Unchecked exception with the usual four constructors, so it can wrap an underlying cause while
 * keeping that cause's stack trace.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class KeyStoreNotReadableException extends RuntimeException {

	public KeyStoreNotReadableException() {
		super();
	}

	public KeyStoreNotReadableException(String message, Throwable cause) {
		super(message, cause);
	}

	public KeyStoreNotReadableException(String message) {
		super(message);
	}

	public KeyStoreNotReadableException(Throwable cause) {
		super(cause);
	}

}
