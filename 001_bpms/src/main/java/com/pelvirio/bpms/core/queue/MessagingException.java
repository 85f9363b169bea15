/*
 * Unchecked exception for messaging failures; the constructors take an optional message and cause.
 */
package com.pelvirio.bpms.core.queue;

public class MessagingException extends RuntimeException {

	public MessagingException() {
		super();
	}

	public MessagingException(String msg, Throwable t) {
		super(msg, t);
	}

	public MessagingException(String msg) {
		super(msg);
	}

	public MessagingException(Throwable t) {
		super(t);
	}

}
