/*
 * Checked error for a looped organization structure, optionally recording the offending input
 * string.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.api.ErrorCode;

public class LoopedOrganizationException extends QbpmException {

	public LoopedOrganizationException() {
		super(ErrorCode.LoopedOrganization);
	}

	public LoopedOrganizationException(String input) {
		this();
		setInput(input);
	}

}
