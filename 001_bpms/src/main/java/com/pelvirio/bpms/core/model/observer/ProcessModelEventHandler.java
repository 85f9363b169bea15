/*
 * Spring component dispatching ProcessModel lifecycle events, logged with the class name, to
 * registered observers.
 */
package com.pelvirio.bpms.core.model.observer;

import com.pelvirio.bpms.core.model.ProcessModel;

import org.springframework.stereotype.Component;

@Component
public class ProcessModelEventHandler extends GenericEntityEventHandler<ProcessModel> {

	public ProcessModelEventHandler() {
		super(ProcessModel.class);
	}

}
