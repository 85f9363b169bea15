/*
 * Spring component passing Quser entity lifecycle events on to observers registered on it.
 */
package com.pelvirio.bpms.core.model.observer;

import com.pelvirio.bpms.core.model.Quser;

import org.springframework.stereotype.Component;

@Component
public class QuserEventHandler extends GenericEntityEventHandler<Quser> {

	public QuserEventHandler() {
		super(Quser.class);
	}


}
