/*
 * Unchecked exception; the cause-only constructor takes its message from the cause's toString, as
 * RuntimeException does.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class KeyStoreNotWriteableException extends RuntimeException {

	public KeyStoreNotWriteableException() {
		super();
	}

	public KeyStoreNotWriteableException(String message, Throwable cause) {
		super(message, cause);
	}

	public KeyStoreNotWriteableException(String message) {
		super(message);
	}

	public KeyStoreNotWriteableException(Throwable cause) {
		super(cause);
	}

}
