/*
 * Checked parse error built from either a message or a cause.
 */
package com.pelvirio.bpms.core.exception;

public class ParseException extends Exception {

	public ParseException(Throwable initCause) {
		super(initCause);
	}

	public ParseException(String message) {
		super(message);
	}
}
