/*
 * Spring component dispatching License entity lifecycle events to observers via the generic
 * handler.
 */
package com.pelvirio.bpms.core.model.observer;

import com.pelvirio.bpms.core.model.License;

import org.springframework.stereotype.Component;

@Component
public class LicenseEventHandler extends GenericEntityEventHandler<License> {

	public LicenseEventHandler() {
		super(License.class);
	}
}
