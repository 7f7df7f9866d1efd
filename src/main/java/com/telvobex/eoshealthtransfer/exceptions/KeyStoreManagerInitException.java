/*
 * Unchecked exception whose only behaviour is inherited; the four constructors delegate message
 * and cause directly to RuntimeException.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class KeyStoreManagerInitException extends RuntimeException {

	public KeyStoreManagerInitException() {
		super();
	}

	public KeyStoreManagerInitException(String message, Throwable cause) {
		super(message, cause);
	}

	public KeyStoreManagerInitException(String message) {
		super(message);
	}

	public KeyStoreManagerInitException(Throwable cause) {
		super(cause);
	}

}
