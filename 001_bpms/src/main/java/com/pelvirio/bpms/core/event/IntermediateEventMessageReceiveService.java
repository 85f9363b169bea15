/*
 * Contract for the intermediate message receive handler: look up the form for a waiting node,
 * accept a submitted form, and turn an exception into an error string.
 */
package com.pelvirio.bpms.core.event;

import com.pelvirio.bpms.core.exception.IntermediateMessageReceiveEventException;
import com.pelvirio.bpms.core.model.formdata.EventForm;

public interface IntermediateEventMessageReceiveService extends EventHandler {
	void receive(EventForm form) throws IntermediateMessageReceiveEventException;

	EventForm findForm(Long id, Long nodeNumber) throws IntermediateMessageReceiveEventException;

	String processError(Exception exception);
}
