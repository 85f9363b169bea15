/*
 * Checked error for a missing process instance; the private constructor forces every caller to
 * supply the identifier.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.api.ErrorCode;

public class ProcessInstanceDoesNotExistException extends QbpmException {

	private ProcessInstanceDoesNotExistException() {
		super(ErrorCode.ProcessInstanceDoesNotExist);
	}

	public ProcessInstanceDoesNotExistException(String uuid) {
		this();
		setInput(uuid);
	}

}
