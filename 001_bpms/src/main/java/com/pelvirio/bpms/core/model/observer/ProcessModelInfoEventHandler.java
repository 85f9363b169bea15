/*
 * Spring component that relays ProcessModelInfo lifecycle events from the generic base to each
 * registered observer.
 */
package com.pelvirio.bpms.core.model.observer;

import com.pelvirio.bpms.core.model.ProcessModelInfo;

import org.springframework.stereotype.Component;

@Component
public class ProcessModelInfoEventHandler extends GenericEntityEventHandler<ProcessModelInfo> {

	public ProcessModelInfoEventHandler() {
		super(ProcessModelInfo.class);
	}
	
}
