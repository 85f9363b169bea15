/*
 * Checked error that keeps the user being deleted and the membership given as delegate, so a
 * handler can report which pair matched.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.api.ErrorCode;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Quser;

public class DelegateIsSameWithDeletingQuserException extends QbpmException {

	private Quser deletingQuser;
	private Membership delegate;

	/**
	 * The code is fixed here, and both references are stored as given, null included.
	 */
	public DelegateIsSameWithDeletingQuserException(Quser deletingQuser, Membership delegate) {
		super(ErrorCode.DelegateIsSameWithDeletingQuser);
		this.deletingQuser = deletingQuser;
		this.delegate = delegate;
	}

	public Quser getDeletingQuser() {
		return deletingQuser;
	}

	public Membership getDelegate() {
		return delegate;
	}
}
