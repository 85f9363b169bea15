/*
 * Unchecked state error that stores a list of work items as its object.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.core.model.Workitem;

import java.util.List;

public class NeedToBatchAcceptException extends ObjectIllegalStateException {

	public NeedToBatchAcceptException(List<Workitem> workitems) {
		super(workitems);
	}

	@SuppressWarnings("unchecked")
	public List<Workitem> getWorkitems() {
		return (List<Workitem>) getObject();
	}
}
