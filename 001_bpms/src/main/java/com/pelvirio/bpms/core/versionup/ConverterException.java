/*
 * Unchecked exception whose four constructors pass an optional message and cause straight to
 * RuntimeException, so throwing methods need not declare it.
 */
package com.pelvirio.bpms.core.versionup;

public class ConverterException extends RuntimeException {

	public ConverterException() {
		super();
	}

	public ConverterException(String message) {
		super(message);
	}

	public ConverterException(Throwable cause) {
		super(cause);
	}

	public ConverterException(String message, Throwable cause) {
		super(message, cause);
	}

}
