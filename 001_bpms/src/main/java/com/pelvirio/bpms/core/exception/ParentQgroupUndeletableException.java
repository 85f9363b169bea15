/*
 * Checked error for a group that cannot be deleted, optionally carrying its child groups.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.api.ErrorCode;
import com.pelvirio.bpms.core.model.Qgroup;

import java.util.List;

public class ParentQgroupUndeletableException extends QbpmException {

	/**
	 * Null when the no-argument constructor is used; otherwise the list is stored as given.
	 */
	private List<Qgroup> childs;

	public ParentQgroupUndeletableException() {
		super(ErrorCode.ParentQgroupUndeletable);
	}

	public ParentQgroupUndeletableException(List<Qgroup> childs) {
		this();
		this.childs = childs;
	}

	public List<Qgroup> getChilds() {
		return childs;
	}
}
