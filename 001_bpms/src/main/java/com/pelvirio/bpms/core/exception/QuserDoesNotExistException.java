/*
 * Checked error for a missing user; callers must pass the identifier, which is stored as input.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.api.ErrorCode;

public class QuserDoesNotExistException extends QbpmException {

	private QuserDoesNotExistException() {
		super(ErrorCode.QuserDoesNotExist);
	}

	public QuserDoesNotExistException(String uuid) {
		this();
		setInput(uuid);
	}

}
