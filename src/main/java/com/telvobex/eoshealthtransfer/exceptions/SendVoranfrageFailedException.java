/*
 * Runtime exception adding nothing to its superclass; constructors take an optional message and an
 * optional cause and pass both upward.
 */
package com.telvobex.eoshealthtransfer.exceptions;

public class SendVoranfrageFailedException extends RuntimeException {

	public SendVoranfrageFailedException() {
		super();
	}

	public SendVoranfrageFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public SendVoranfrageFailedException(String message) {
		super(message);
	}

	public SendVoranfrageFailedException(Throwable cause) {
		super(cause);
	}

}
