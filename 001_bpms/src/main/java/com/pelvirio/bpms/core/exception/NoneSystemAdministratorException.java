/*
 * Unchecked error tagged with the none-system-administrator code, so callers need not declare it.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.api.ErrorCode;

public class NoneSystemAdministratorException extends QbpmRuntimeException {

    public NoneSystemAdministratorException() {
		super(ErrorCode.NoneSystemAdministrator);
	}

}
