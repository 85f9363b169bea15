/*
 * Unchecked counterpart of the checked base exception, with the same code, type, input and
 * composite fields, so these errors can be raised without being declared.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.api.ErrorCode;
import com.pelvirio.bpms.api.ErrorEntry;

import java.util.List;

public class QbpmRuntimeException extends RuntimeException implements CodedCompositeException {

	private boolean composite = false;
	private String errorCode = "00000";
	/**
	 * Unlike the checked base class, the type starts null rather than empty until an ErrorCode is
	 * set.
	 */
	private String type;
	private String input;

	public QbpmRuntimeException() {
		super();
	}

	protected QbpmRuntimeException(ErrorCode error) {
		super();
		setErrorCode(error);
	}

	/**
	 * Sets code and type first, then the input.
	 */
	protected QbpmRuntimeException(ErrorCode error, String input) {
		this(error);
		this.input = input;
	}

	public void setErrorCode(ErrorCode error) {
		this.errorCode = error.getCode();
		this.type = error.name();
	}

	public boolean isComposite() {
		return composite;
	}

	public void setComposite(boolean composite) {
		this.composite = composite;
	}

	/**
	 * Leaves the type unchanged.
	 */
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Always returns null in this class.
	 */
	public List<ErrorEntry> getErrors() {
		return null;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getType() {
		return type;
	}

	public String getInput() {
		return input;
	}

	public void setInput(String input) {
		this.input = input;
	}
}
