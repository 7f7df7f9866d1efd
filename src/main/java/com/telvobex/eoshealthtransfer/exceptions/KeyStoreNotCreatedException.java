/*
 * Carries a message, a cause or both without forcing a throws clause, since it extends
 * RuntimeException directly.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class KeyStoreNotCreatedException extends RuntimeException {

	public KeyStoreNotCreatedException() {
		super();
	}

	public KeyStoreNotCreatedException(String message, Throwable cause) {
		super(message, cause);
	}

	public KeyStoreNotCreatedException(String message) {
		super(message);
	}

	public KeyStoreNotCreatedException(Throwable cause) {
		super(cause);
	}

}
