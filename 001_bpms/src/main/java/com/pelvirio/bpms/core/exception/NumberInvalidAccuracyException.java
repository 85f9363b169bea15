/*
 * Number format error that can also carry a required digit count.
 */
package com.pelvirio.bpms.core.exception;

public class NumberInvalidAccuracyException extends NumberFormatException {

	/**
	 * Stays 0 when a constructor without a scale is used; otherwise holds the scale argument.
	 */
	private int requiredDigits = 0;

	public NumberInvalidAccuracyException() {
		super();
	}

	public NumberInvalidAccuracyException(int scale) {
		this.requiredDigits = scale;
	}

	public NumberInvalidAccuracyException(String s) {
		super(s);
	}

	public NumberInvalidAccuracyException(String s, int scale) {
		super(s);
		this.requiredDigits = scale;
	}

	public int getRequiredDigits() {
		return requiredDigits;
	}
}
