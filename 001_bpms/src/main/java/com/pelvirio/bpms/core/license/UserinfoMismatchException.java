/*
 * Signals that user information does not match the license, optionally recording the input through
 * setInput.
 */
package com.pelvirio.bpms.core.license;

import com.pelvirio.bpms.api.ErrorCode;

public class UserinfoMismatchException extends LicenseException {

	public UserinfoMismatchException() {
		this.setErrorCode(ErrorCode.UserInfoMismatch);
	}

	public UserinfoMismatchException(String input) {
		this();
		this.setInput(input);
	}

}
