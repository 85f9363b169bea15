/*
 * Signals a duplicate license, optionally recording the offending input through the inherited
 * setInput.
 */
package com.pelvirio.bpms.core.license;

import com.pelvirio.bpms.api.ErrorCode;

public class DuplicateLicenseException extends LicenseException {

	public DuplicateLicenseException() {
		this.setErrorCode(ErrorCode.DuplicateLicense);
	}
	public DuplicateLicenseException(String input) {
		this();
		this.setInput(input);
	}

}
