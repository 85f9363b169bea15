/*
 * Spring component through which SystemAuthority commit, remove, merge and persist events reach
 * registered observers.
 */
package com.pelvirio.bpms.core.model.observer;

import com.pelvirio.bpms.core.model.SystemAuthority;

import org.springframework.stereotype.Component;

@Component
public class SystemAuthorityEventHandler extends GenericEntityEventHandler<SystemAuthority>{

	public SystemAuthorityEventHandler() {
		super(SystemAuthority.class);
	}

}
