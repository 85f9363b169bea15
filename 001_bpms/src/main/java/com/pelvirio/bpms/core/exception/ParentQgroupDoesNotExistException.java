/*
 * Checked error for a missing parent group, optionally recording the parent identifier as input.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.api.ErrorCode;

public class ParentQgroupDoesNotExistException extends QbpmException {

	public ParentQgroupDoesNotExistException() {
		super(ErrorCode.ParentQgroupDoesNotExist);
	}

	public ParentQgroupDoesNotExistException(String parentUuid) {
		this();
		setInput(parentUuid);
	}
}
