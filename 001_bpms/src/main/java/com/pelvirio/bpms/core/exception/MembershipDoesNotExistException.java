/*
 * Checked error tagged with the membership-does-not-exist code and carrying no input.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.api.ErrorCode;

public class MembershipDoesNotExistException extends QbpmException {

	public MembershipDoesNotExistException() {
		super(ErrorCode.MembershipDoesNotExist);
	}
}
