/*
 * Accepts an intermediate message event. It validates the bound model by hand and then passes it,
 * as an EventForm, to the receive service. Any validation or service failure is recorded as an
 * error and the exception is rethrown.
 */
package com.pelvirio.bpms.userweb.system.action;

import com.pelvirio.bpms.core.event.IntermediateEventMessageReceiveService;
import com.pelvirio.bpms.core.exception.IntermediateMessageReceiveEventException;
import com.pelvirio.bpms.core.model.formdata.EventForm;

import org.apache.struts2.interceptor.validation.SkipValidation;
import org.springframework.beans.factory.annotation.Autowired;

public class IntermediateMessageReceiveEventAction extends
		AbstractMessageReceiveEventAction {

	private static final long serialVersionUID = Long
			.parseLong("$Rev: 14119 $".split(" ")[1]);

	@Autowired
	private IntermediateEventMessageReceiveService intermediateEventMessageReceiveService;
	
	@SkipValidation
	public String receive() throws Exception {
		// The annotation skips framework validation, so validate() runs here, and any action or
		// field error stops the method before the service is called.
		validate();
		if (hasActionErrors() || hasFieldErrors()) {
			IntermediateMessageReceiveEventException e = new IntermediateMessageReceiveEventException("Data validation error");
			buildError(e.getError());
			throw e;
		}

		try {
			// The cast needs the runtime model to be an EventForm. buildError runs before the
			// rethrow so the failure is recorded on this action.
			intermediateEventMessageReceiveService.receive((EventForm) getModel());
		} catch (IntermediateMessageReceiveEventException e) {
			buildError(e.getError());
			throw e;
		}
		return "success";
	}
	
}
