/*
 * Base for license errors, defaulting to ErrorCode.License. Subclasses either replace the code
 * after construction or pass their own code in.
 */
package com.pelvirio.bpms.core.license;

import com.pelvirio.bpms.api.ErrorCode;
import com.pelvirio.bpms.core.exception.QbpmException;

public class LicenseException extends QbpmException {

	public LicenseException() {
		super(ErrorCode.License);
	}

	public LicenseException(String message) {
		super(message);
		this.setErrorCode(ErrorCode.License);
	}

	public LicenseException(Throwable cause) {
		super(ErrorCode.License, cause);
	}

	public LicenseException(ErrorCode error) {
		super(error);
	}
}
