/*
 * RuntimeException subclass that only forwards message and cause; a handler catching
 * RuntimeException also catches it.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class KeyStoreNotValidException extends RuntimeException {

	public KeyStoreNotValidException() {
		super();
	}

	public KeyStoreNotValidException(String message, Throwable cause) {
		super(message, cause);
	}

	public KeyStoreNotValidException(String message) {
		super(message);
	}

	public KeyStoreNotValidException(Throwable cause) {
		super(cause);
	}

}
