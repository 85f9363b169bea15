/*
 * Spring component specializing the generic lifecycle dispatcher for ProcessModelComponent, whose
 * log lines name that entity class.
 */
package com.pelvirio.bpms.core.model.observer;

import com.pelvirio.bpms.core.model.ProcessModelComponent;

import org.springframework.stereotype.Component;

@Component
public class ProcessModelComponentEventHandler extends GenericEntityEventHandler<ProcessModelComponent> {

	public ProcessModelComponentEventHandler() {
		super(ProcessModelComponent.class);
	}
}
