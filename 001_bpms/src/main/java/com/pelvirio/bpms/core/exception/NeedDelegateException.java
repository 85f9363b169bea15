/*
 * Checked error carrying the user being deleted, tagged with the need-delegate code so a handler
 * can ask for a delegate.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.api.ErrorCode;
import com.pelvirio.bpms.core.model.Quser;

public class NeedDelegateException extends QbpmException {

	private Quser deletingQuser;

	public NeedDelegateException(Quser deletingQuser) {
		super(ErrorCode.NeedDelegate);
		this.deletingQuser = deletingQuser;
	}

	public Quser getDeletingQuser() {
		return deletingQuser;
	}
}
