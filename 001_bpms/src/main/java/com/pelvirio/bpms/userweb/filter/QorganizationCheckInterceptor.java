/*
 * Calls checkQogranization before every action and places the resulting QorganizationWarning on
 * the value stack as "qorganizationWarning" for the action and its view. The action then runs
 * whatever the warning says.
 */
package com.pelvirio.bpms.userweb.filter;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;
import com.pelvirio.bpms.core.service.QorganizationWarning;
import com.pelvirio.bpms.core.service.QuserService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * qorganization のチェックを行い、結果を stack に設定する。
 * 
 *
 */
public class QorganizationCheckInterceptor extends AbstractInterceptor {

	@Autowired
	private QuserService quserService;

	@Override
	public String intercept(ActionInvocation invocation) throws Exception {
		QorganizationWarning warning = quserService.checkQogranization();
		invocation.getStack().set("qorganizationWarning", warning);
		return invocation.invoke();
	}
}
