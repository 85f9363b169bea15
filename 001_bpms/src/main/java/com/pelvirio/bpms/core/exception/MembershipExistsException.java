/*
 * Checked error that keeps the user and group whose membership already exists, so handlers can
 * name both; the input value stays unset.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.api.ErrorCode;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;

public class MembershipExistsException extends QbpmException {

	private Quser quser;
	private Qgroup qgroup;

	public MembershipExistsException(Quser quser, Qgroup qgroup) {
		super(ErrorCode.MembershipExists);
		this.quser = quser;
		this.qgroup = qgroup;
	}

	public Quser getQuser() {
		return quser;
	}

	public Qgroup getQgroup() {
		return qgroup;
	}
}
