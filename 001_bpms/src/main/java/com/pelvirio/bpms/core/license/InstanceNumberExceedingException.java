/*
 * Reports that the instance count would pass the licensed limit, keeping the current count, the
 * limit and the addition for callers.
 */
package com.pelvirio.bpms.core.license;

import com.pelvirio.bpms.api.ErrorCode;

public class InstanceNumberExceedingException extends LicenseException {
	private int current;
	private int limit;
	private int addition;

	public InstanceNumberExceedingException(int current, int limit, int addition) {
		// The arguments are reordered as limit, current, addition, so (5, 5, 1) gives "limit=5
		// current=5 addition=1".
		this(String.format("limit=%d current=%d addition=%d", limit, current, addition));
		this.current = current;
		this.limit = limit;
		this.addition = addition;
	}
	
	/**
	 * Starts from LicenseException's default code and then replaces it; the counts stay zero.
	 */
	public InstanceNumberExceedingException() {
		this.setErrorCode(ErrorCode.InstanceNumberExceeding);
	}

	public InstanceNumberExceedingException(String message) {
		super(message);
		this.setErrorCode(ErrorCode.InstanceNumberExceeding);
	}

	public int getCurrent() {
		return current;
	}

	public int getLimit() {
		return limit;
	}

	public int getAddition() {
		return addition;
	}

}
