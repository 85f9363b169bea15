/*
 * Node form that also carries the event instance it belongs to.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.pelvirio.bpms.core.model.EventInstance;

import java.io.Serializable;

public class EventForm extends NodeForm implements Serializable {

	/**
	 * Splitting "$Rev: 14119 $" on spaces gives "$Rev:", "14119" and "$", so index 1 parses to
	 * 14119.
	 */
	private static final long serialVersionUID = Long.parseLong("$Rev: 14119 $".split(" ")[1]);
	
	private EventInstance eventInstance;
	
	public EventInstance getEventInstance() {
		return eventInstance;
	}
	public void setEventInstance(EventInstance eventInstance) {
		this.eventInstance = eventInstance;
	}

}
