package com.pelvirio.bpms.web;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.ScopedModelDriven;
import com.opensymphony.xwork2.interceptor.ScopedModelDrivenInterceptor;

public class KeyBasedScopedModelDrivenInterceptor extends ScopedModelDrivenInterceptor {
    /**
     * アクションのスコープキーをモデル名として使用します。
     */
    public String intercept(ActionInvocation invocation) throws Exception {
        Object action = invocation.getAction();
        // The name stays on the interceptor after this call. An action that is not
        // ScopedModelDriven runs with the name that was last set.
        if(action instanceof ScopedModelDriven) {
        	setName(((ScopedModelDriven) action).getScopeKey());
        }
        return super.intercept(invocation);
    }
}
