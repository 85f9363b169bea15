/*
 * Spring component that hands ProcessAuthority commit, remove, merge and persist events to
 * registered observers.
 */
package com.pelvirio.bpms.core.model.observer;

import com.pelvirio.bpms.core.model.ProcessAuthority;

import org.springframework.stereotype.Component;

@Component
public class ProcessAuthorityEventHandler extends GenericEntityEventHandler<ProcessAuthority> {

	public ProcessAuthorityEventHandler() {
		super(ProcessAuthority.class);
	}
}
