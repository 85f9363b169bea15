/*
 * Number format error for an invalid character, carrying only a message.
 */
package com.pelvirio.bpms.core.exception;

public class NumberInvalidCharacterException extends NumberFormatException {

	public NumberInvalidCharacterException(String s) {
		super(s);
	}
}
