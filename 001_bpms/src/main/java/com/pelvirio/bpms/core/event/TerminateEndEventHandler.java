/*
 * Handles terminate end events by terminating the whole process instance that owns the event
 * instance, inside a transaction. Unlike the other handlers shown, it neither finishes nor fails
 * the event instance itself.
 */
package com.pelvirio.bpms.core.event;

import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.EventInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(value="terminateEndEventHandler")
public class TerminateEndEventHandler extends AbstractEventHandler {

	private static final Logger log = LoggerFactory
			.getLogger(TerminateEndEventHandler.class);

	@Override
	@Transactional
	public void execute(EventInstance ei) {
		// Rejects direct calls with any other event type, and includes the rejected type in the
		// message.
		if(!isAcceptable(ei.getEvent())){
			throw new IllegalArgumentException("Event is not suitable type :" + ei.getEvent().getEventType());
		}

		if(log.isInfoEnabled()){
			log.info("execute start");
		}

		ei.getProcessInstance().terminate();

		if(log.isInfoEnabled()){
			log.info("execute end");
		}
	}

	@Override
	public boolean isAcceptable(Event event) {
		// Only TERMINATE_END_EVENT is accepted; a null event returns false.
		if(event == null){
			return false;
		}

		if(event.getEventType() == Event.Type.TERMINATE_END_EVENT){
			return true;
		}
		return false;
	}

	@Override
	public Class getHandlerClass() {
		return TerminateEndEventHandler.class;
	}

}
