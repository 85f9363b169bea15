/*
 * Checked exception whose constructors pass an optional message and cause straight to Exception,
 * so callers must catch or declare it.
 */
package com.pelvirio.bpms.core.validator;

public class InvalidModelException extends Exception {

	public InvalidModelException() {
	}

	public InvalidModelException(String message) {
		super(message);
	}

	public InvalidModelException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidModelException(Throwable cause) {
		super(cause);
	}

}
