/*
 * Checked error for a missing group; the identifier is required and stored as input.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.api.ErrorCode;

public class QgroupDoesNotExistException extends QbpmException {

	private QgroupDoesNotExistException() {
		super(ErrorCode.QgroupDoesNotExist);
	}

	public QgroupDoesNotExistException(String uuid) {
		this();
		setInput(uuid);
	}

}
