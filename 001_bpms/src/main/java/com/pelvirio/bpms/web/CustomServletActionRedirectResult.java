/*
 * Redirect result that copies named properties of the finished action onto the redirect URL as
 * parameters before the parent builds and sends the redirect.
 */
package com.pelvirio.bpms.web;

import com.opensymphony.xwork2.ActionInvocation;

import ognl.OgnlContext;
import ognl.OgnlException;
import ognl.OgnlRuntime;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.dispatcher.ServletActionRedirectResult;

public class CustomServletActionRedirectResult extends ServletActionRedirectResult {
	private static final Log log = LogFactory.getLog(CustomServletActionRedirectResult.class);

	private String parameters;

	private boolean ignoreMethod;

	private static final OgnlContext ognlContext = new OgnlContext();

	@Override
	public void execute(ActionInvocation invocation) throws Exception {
		// アクションから指定パラメータの値を取得してリダイレクト先に渡す
		Object action = invocation.getAction();
		// Names are split on commas without trimming, so "id,page" reads id and page from the
		// action while " page" looks up a name with a leading space; an id of 42 adds id=42.
		if (parameters != null) {
			String[] parameterNames = parameters.split(",");
			for (int i = 0; i < parameterNames.length; i++) {
				try {
					Object paramValue = OgnlRuntime.getProperty(ognlContext, action, parameterNames[i]);
					// Null values are left off the URL; a property OGNL cannot read is logged and
					// skipped, so the redirect still happens.
					if (paramValue != null) {
						addParameter(parameterNames[i], paramValue.toString());
					}
				} catch (OgnlException e) {
					log.error("can not get value " + parameterNames[i], e);
				}
			}
		}
		super.execute(invocation);
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	public void setIgnoreMethod(boolean ignoreMethod) {
		this.ignoreMethod = ignoreMethod;
	}

}
