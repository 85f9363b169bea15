/*
 * Acts as a catch-all event handler: it accepts every event and, in a transaction, simply finishes
 * the event instance. A TokenIllegalStateException from finish is logged and rethrown as an Error.
 */
package com.pelvirio.bpms.core.event;

import com.pelvirio.bpms.core.exception.TokenIllegalStateException;
import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.EventInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class NullEventHandler implements EventHandler {
	private static final Logger log = LoggerFactory
			.getLogger(NullEventHandler.class);

	@Override
	@Transactional
	public void execute(EventInstance ei) {
		log.info("Executing NullEventHandler");

		try {
			ei.finish();
		} catch (TokenIllegalStateException e) {
			log.error(e.getMessage(), e);
			throw new Error(e); // logic is not normal
		}
	}

	@Override
	public boolean isAcceptable(Event event) {
		// Returns true for any argument, null included, so this handler matches events of every
		// type.
		return true;
	}

	@Override
	public Class getHandlerClass() {
		return NullEventHandler.class;
	}

}
