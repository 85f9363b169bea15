/*
 * Holds the classes that sandboxed expressions may reach. The method resolver and the property
 * accessor both check an object's exact runtime class against this set.
 */
package com.pelvirio.bpms.core.el;

import com.google.common.collect.Sets;
import com.pelvirio.bpms.core.model.ProcessDataView;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessInstanceView;
import com.pelvirio.bpms.util.AddableDate;
import com.pelvirio.bpms.util.AddableTimestamp;
import com.pelvirio.bpms.util.CurrentDate;
import com.pelvirio.bpms.util.CurrentTimestamp;

import java.util.Set;

public class SandboxConstants {

	/**
	 * Membership is by exact class, so a subclass of a listed type is refused unless it is listed
	 * too.
	 */
	public static final Set<Class> ARROWED_TARGET_CLASSES = Sets.newHashSet(
			ProcessInstance.class,
			ProcessInstanceView.class,
			AddableTimestamp.class,
			CurrentTimestamp.class,
			AddableDate.class,
			CurrentDate.class,
			ProcessDataView.class
			);
}
