package com.pelvirio.bpms.core.security;

import com.pelvirio.bpms.core.model.ProcessAuthority;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The current user must hold at least one of the given process authorities before the method runs.
 * <p>
 * With a target, the first argument of the method is that object or its id, and the authority is
 * checked on the process model the object belongs to. Without one (Object.class), holding the
 * authority on any process model is enough.
 *
 * @see com.pelvirio.bpms.core.security.AuthorityCheckAspect
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ProcessAuthorized {

	/**
	 * Left out, the types are those that let a user see process instances, as the reports use them.
	 */
	ProcessAuthority.Type[] types() default {
		ProcessAuthority.Type.PROCESS_INSTANCE_MANAGER,
		ProcessAuthority.Type.PROCESS_HISTORY_VIEWER,
		ProcessAuthority.Type.PROCESS_DATA_HISTORY_VIEWER
	};

	/**
	 * ProcessModelInfo, ProcessModel, ProcessInstance, Workitem, ProcessAuthority or
	 * ProcessInstanceReport.
	 */
	Class<?> target() default Object.class;

}
