/*
 * Contract for handlers that claim the events they accept, run event instances and report their
 * class.
 */
package com.pelvirio.bpms.core.event;

import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.EventInstance;

public interface EventHandler {
	public void execute(EventInstance eventInstance);

	public boolean isAcceptable(Event event);

	public Class getHandlerClass();
}
