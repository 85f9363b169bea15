/*
 * Unchecked wrapper for a license failure; getCause returns it already typed as LicenseException.
 */
package com.pelvirio.bpms.core.file;

import com.pelvirio.bpms.core.license.LicenseException;

public class FileRepositoryLicenseEception extends RuntimeException {

	public FileRepositoryLicenseEception(LicenseException e) {
		super(e);
	}
	
	@Override
	public LicenseException getCause() {
		return (LicenseException)super.getCause();
	}
}
