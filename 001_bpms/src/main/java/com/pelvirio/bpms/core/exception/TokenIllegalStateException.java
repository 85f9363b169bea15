/*
 * Checked error carrying the token found in an illegal state alongside an optional message and
 * cause; the field is private with no getter, so only this class reads it.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.core.model.Token;

public class TokenIllegalStateException extends Exception {

	private Token token;

	public TokenIllegalStateException(Token token) {
		this.token = token;
	}

	public TokenIllegalStateException(Token token, String message, Throwable cause) {
		super(message, cause);
		this.token = token;
	}

	public TokenIllegalStateException(Token token, String message) {
		super(message);
		this.token = token;
	}

	public TokenIllegalStateException(Token token, Throwable cause) {
		super(cause);
		this.token = token;
	}
}
