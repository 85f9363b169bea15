/*
 * Spring component that hands ProcessInstance commit, remove, merge and persist events to
 * registered observers.
 */
package com.pelvirio.bpms.core.model.observer;

import com.pelvirio.bpms.core.model.ProcessInstance;

import org.springframework.stereotype.Component;

@Component
public class ProcessInstanceEventHandler extends GenericEntityEventHandler<ProcessInstance> {

	public ProcessInstanceEventHandler() {
		super(ProcessInstance.class);
	}
}
