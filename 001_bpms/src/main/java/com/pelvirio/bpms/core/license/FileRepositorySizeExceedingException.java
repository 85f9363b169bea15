/*
 * Reports that an addition would push the file repository past its size limit, keeping the current
 * size, the limit and the addition.
 */
package com.pelvirio.bpms.core.license;

import com.pelvirio.bpms.api.ErrorCode;

public class FileRepositorySizeExceedingException extends LicenseException {
	private long current;
	private long limit;
	private long addition;

	public FileRepositorySizeExceedingException(long totalSize, long limit, long addition) {
		// The message puts limit first: (900, 1000, 200) gives "limit=1000 current=900
		// addition=200".
		this(String.format("limit=%d current=%d addition=%d", limit, totalSize, addition));
		this.current = totalSize;
		this.limit = limit;
		this.addition = addition;
	}

	/**
	 * When built from a message alone, the three size fields stay zero.
	 */
	public FileRepositorySizeExceedingException(String message) {
		super(message);
		this.setErrorCode(ErrorCode.FileRepositorySizeExceeding);
	}

	public long getCurrent() {
		return current;
	}

	public long getLimit() {
		return limit;
	}

	public long getAddition() {
		return addition;
	}

}
