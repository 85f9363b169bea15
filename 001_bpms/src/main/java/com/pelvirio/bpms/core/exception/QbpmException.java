/*
 * Checked base exception holding an error code, its type name, an input value and a composite
 * flag; subclasses pass an ErrorCode so that code and type are filled together, then usually set
 * the input.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.api.ErrorCode;
import com.pelvirio.bpms.api.ErrorEntry;

import java.util.List;

public class QbpmException extends Exception implements CodedCompositeException {

	private boolean composite = false;
	/**
	 * Holds 00000 with an empty type until an ErrorCode or a code string is set.
	 */
	private String errorCode = "00000";
	private String type = "";
	private String input;

	public QbpmException() {
		super();
	}

	protected QbpmException(ErrorCode error) {
		super();
		setErrorCode(error);
	}

	protected QbpmException(String message) {
		super(message);
	}

	protected QbpmException(ErrorCode error, Throwable cause) {
		super(cause);
		setErrorCode(error);
	}

	public boolean isComposite() {
		return composite;
	}

	public void setComposite(boolean composite) {
		this.composite = composite;
	}

	/**
	 * Changes only the code; the type keeps its previous value.
	 */
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorCode(ErrorCode error) {
		this.errorCode = error.getCode();
		this.type = error.name();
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
