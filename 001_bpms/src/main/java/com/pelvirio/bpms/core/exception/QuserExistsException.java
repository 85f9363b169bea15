/*
 * Checked error for an already existing user, always recording its identifier as input.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.api.ErrorCode;

public class QuserExistsException extends QbpmException {

	private QuserExistsException() {
		super(ErrorCode.QuserExists);
	}

	public QuserExistsException(String uuid) {
		this();
		setInput(uuid);
	}

}
