/*
 * Unchecked state error holding one work item, which getWorkitem returns by casting the stored
 * object.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.core.model.Workitem;

public class WorkitemReturnMeaninglessException extends ObjectIllegalStateException {

	public WorkitemReturnMeaninglessException(Workitem workitem) {
		super(workitem);
	}

	public Workitem getWorkitem() {
		return (Workitem) super.getObject();
	}
}
