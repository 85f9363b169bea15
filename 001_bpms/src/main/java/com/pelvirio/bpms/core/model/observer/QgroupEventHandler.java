/*
 * Spring component relaying Qgroup entity lifecycle events to observers registered on it.
 */
package com.pelvirio.bpms.core.model.observer;

import com.pelvirio.bpms.core.model.Qgroup;

import org.springframework.stereotype.Component;

@Component
public class QgroupEventHandler extends GenericEntityEventHandler<Qgroup>  {

	public QgroupEventHandler() {
		super(Qgroup.class);
	}
}
