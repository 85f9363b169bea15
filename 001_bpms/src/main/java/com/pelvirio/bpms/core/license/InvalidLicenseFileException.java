/*
 * Marks a license key that could not be decoded or parsed, built from an input string or from an
 * underlying cause.
 */
package com.pelvirio.bpms.core.license;

import com.pelvirio.bpms.api.ErrorCode;

public class InvalidLicenseFileException extends LicenseException {

	public InvalidLicenseFileException() {
		this.setErrorCode(ErrorCode.InvalidLicenseFile);
	}

	public InvalidLicenseFileException(String input) {
		this();
		this.setInput(input);
	}

	/**
	 * super(cause) first sets ErrorCode.License, so the code has to be replaced afterwards.
	 */
	public InvalidLicenseFileException(Throwable cause) {
		super(cause);
		this.setErrorCode(ErrorCode.InvalidLicenseFile);
	}

}
