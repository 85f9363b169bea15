/*
 * Signals an exceeded quota with the OverQuota error code.
 */
package com.pelvirio.bpms.core.license;

import com.pelvirio.bpms.api.ErrorCode;

public class OverQuotaException extends LicenseException {

	public OverQuotaException() {
		super(ErrorCode.OverQuota);
	}
}
