/*
 * Struts interceptor whose intercept method carries the SystemAuthorized annotation for the system
 * administrator authority type. The method body only continues the action invocation and hands
 * back its result code.
 */
package com.pelvirio.bpms.adminweb.admin.action;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;
import com.pelvirio.bpms.core.model.SystemAuthority;
import com.pelvirio.bpms.core.security.SystemAuthorized;

/**
 * Interceptor that lets the action invocation proceed only for system
 * administrators.
 * 
 */
public class AdminCheckInterceptor extends AbstractInterceptor {
        
        @SystemAuthorized(types = SystemAuthority.Type.SYSTEM_ADMINISTRATOR) 
        public String intercept(ActionInvocation invocation) throws Exception {            
            return invocation.invoke();
        }
}
