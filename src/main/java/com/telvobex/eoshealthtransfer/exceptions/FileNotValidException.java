/*
 * An unchecked exception that methods may throw without declaring it; every constructor only calls
 * the matching RuntimeException constructor.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class FileNotValidException extends RuntimeException {

	public FileNotValidException() {
		super();
	}

	public FileNotValidException(String message, Throwable cause) {
		super(message, cause);
	}

	public FileNotValidException(String message) {
		super(message);
	}

	public FileNotValidException(Throwable cause) {
		super(cause);
	}

}
