/*
 * Unchecked error for an activity that was not found, optionally keeping the looked-up identifier
 * as the error input.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.api.ErrorCode;

public class ActivityDoesNotExistException extends QbpmRuntimeException {

	public ActivityDoesNotExistException() {
		super(ErrorCode.ActivityDoesNotExist);
	}
	
	public ActivityDoesNotExistException(String taskUuid) {
		this();
		setInput(taskUuid);
	}
}
