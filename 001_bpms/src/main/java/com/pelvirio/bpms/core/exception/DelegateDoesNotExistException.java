/*
 * Checked error tagged with the delegate-does-not-exist code and carrying no input value.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.api.ErrorCode;

public class DelegateDoesNotExistException extends QbpmException {

	public DelegateDoesNotExistException() {
		super(ErrorCode.DelegateDoesNotExist);
	}
}
