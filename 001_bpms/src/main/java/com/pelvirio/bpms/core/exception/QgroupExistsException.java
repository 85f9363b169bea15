/*
 * Checked error for an already existing group, always recording its identifier as input.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.api.ErrorCode;

public class QgroupExistsException extends QbpmException {

	private QgroupExistsException() {
		super(ErrorCode.QgroupExists);
	}

	public QgroupExistsException(String uuid) {
		this();
		setInput(uuid);
	}

}
