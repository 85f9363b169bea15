/*
 * Spring component that forwards Membership entity lifecycle events to observers through the
 * generic base.
 */
package com.pelvirio.bpms.core.model.observer;

import com.pelvirio.bpms.core.model.Membership;

import org.springframework.stereotype.Component;

@Component
public class MembershipEventHandler extends GenericEntityEventHandler<Membership>{

	public MembershipEventHandler() {
		super(Membership.class);
	}


}
