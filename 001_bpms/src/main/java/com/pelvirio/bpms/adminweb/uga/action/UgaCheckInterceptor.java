/*
 * Adds no logic of its own and simply forwards the invocation; its only effect is the
 * SystemAuthorized annotation, which names the user-group administrator authority.
 */
package com.pelvirio.bpms.adminweb.uga.action;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;
import com.pelvirio.bpms.core.model.SystemAuthority;
import com.pelvirio.bpms.core.security.SystemAuthorized;

public class UgaCheckInterceptor extends AbstractInterceptor {
	@Override
	@SystemAuthorized(types = {
		SystemAuthority.Type.USER_GROUP_ADMINISTRATOR
	})
	public String intercept(ActionInvocation invocation) throws Exception {
		return invocation.invoke();
	}
	
}
