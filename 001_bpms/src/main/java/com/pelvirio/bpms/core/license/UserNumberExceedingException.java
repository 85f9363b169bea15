/*
 * Reports that the user count would pass the licensed limit, keeping the current count, the limit
 * and the addition.
 */
package com.pelvirio.bpms.core.license;

import com.pelvirio.bpms.api.ErrorCode;

public class UserNumberExceedingException extends LicenseException {
	private int current;
	private int limit;
	private int addition;

	public UserNumberExceedingException(int current, int limit, int addition) {
		// The message order is limit, current, addition: (10, 10, 2) gives "limit=10 current=10
		// addition=2".
		this(String.format("limit=%d current=%d addition=%d", limit, current, addition));
		this.current = current;
		this.limit = limit;
		this.addition = addition;
	}

	/**
	 * When only a message is given, the counts stay zero.
	 */
	public UserNumberExceedingException(String message) {
		super(message);
		this.setErrorCode(ErrorCode.UserNumberExceeding);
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
