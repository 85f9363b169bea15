/*
 * Checked error tagged with the root-group-undeletable code and carrying no input.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.api.ErrorCode;

public class RootQgroupUndeletableException extends QbpmException {

	public RootQgroupUndeletableException() {
		super(ErrorCode.RootQgroupUndeletable);
	}

}
