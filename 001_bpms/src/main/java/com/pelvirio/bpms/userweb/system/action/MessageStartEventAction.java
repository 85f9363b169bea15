/*
 * Starts a process from a message. The bound model is validated by hand and, if there are no
 * errors, passed as a StartEventMessageForm to the start-event service.
 */
package com.pelvirio.bpms.userweb.system.action;

import com.pelvirio.bpms.core.event.StartEventService;
import com.pelvirio.bpms.core.exception.StartEventException;
import com.pelvirio.bpms.core.model.formdata.StartEventMessageForm;

import org.apache.struts2.interceptor.validation.SkipValidation;
import org.springframework.beans.factory.annotation.Autowired;

public class MessageStartEventAction extends AbstractMessageReceiveEventAction {

	private static final long serialVersionUID = Long
			.parseLong("$Rev: 14119 $".split(" ")[1]);

	@Autowired
	private StartEventService startEventService;

	@SkipValidation
	public String start() throws StartEventException {
		// Validation works as in the intermediate action, but only validation errors go through
		// buildError; exceptions thrown by messageStart pass straight out.
		validate();
		if (hasActionErrors() || hasFieldErrors()) {
			StartEventException e = new StartEventException("Data validation error");
			buildError(e.getStartEventError());
			throw e;
		}

		startEventService.messageStart((StartEventMessageForm) getModel());
		return "success";
	}

}
