/*
 * Struts interceptor that trims each incoming request down to known parameter names before the
 * action runs. It checks every parameter name against a list of regular expressions and removes
 * any name that matches none of them. Removal happens in place, so later binding sees only the
 * remaining parameters.
 */
package com.pelvirio.bpms.userweb.filter;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.Interceptor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class FormParametersInterceptor implements Interceptor {

	private static final long serialVersionUID = Long.parseLong("$Rev: 16855 $".split(" ")[1]);

	public void destroy() {
		// unused
	}

	public void init() {
		// unused
	}

	// request parameters whose names match none of these patterns are dropped
	private static final String[] PARAM_WHITE_LIST = { "initQuserEmail",
			"processModelInfoId", "processInstanceId", "nodeNumber", "workitemId", "key", "title", "qgroupId", "flow", "saveOnly", "iframe",
			"data\\[\\d+\\]\\.input", "data\\[\\d+\\]\\.selects", "data\\[\\d+\\]\\.email",
			"data\\[\\d+\\]\\.preUpload", "data\\[\\d+\\]\\.upload", "data\\[\\d+\\]\\.uploadFileName", "data\\[\\d+\\]\\.uploadContentType",
			"data\\[\\d+\\]\\.time", "data\\[\\d+\\]\\.datetime", "data\\[\\d+\\]\\.fraction",
			"data\\[\\d+\\]\\.console", };

	public String intercept(ActionInvocation invocation) throws Exception {
		Map<String, Object> parameters = invocation.getInvocationContext().getParameters(); // reference
		// Names are collected first and removed afterwards, because removing from the key set
		// while iterating over it would throw ConcurrentModificationException.
		Set<String> ignoreKeys = new HashSet<>();
		for (String key : parameters.keySet()) {
			boolean canPass = false;
			for (String white : PARAM_WHITE_LIST) {
				// String.matches needs the whole name to match, so "data[3].input" passes, while
				// "data[x].input" and "data[3].input2" are dropped.
				if (key.matches(white)) {
					canPass = true;
					break;
				}
			}
			if (canPass == false) {
				ignoreKeys.add(key);
			}
		}
		for (String key : ignoreKeys) {
			parameters.remove(key);
		}
		// Only continues the chain after filtering, so the action never sees the dropped
		// parameters.
		return invocation.invoke();
	}

}
