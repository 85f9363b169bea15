package com.pelvirio.bpms.web;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class CacheControlInterceptor extends AbstractInterceptor {
	private String excludes;
	private String[] excludeArray = new String[] {};

	public String intercept(ActionInvocation invocation) throws Exception {
		/* 除外パスに一致すればそのまま実行する */
		String requestUri = ((HttpServletRequest) invocation.getInvocationContext()
				.get("com.opensymphony.xwork2.dispatcher.HttpServletRequest")).getServletPath();
		// Excluded paths skip all header handling and go straight to the action.
		for (String prefix : excludeArray) {
			if (requestUri.startsWith(prefix)) {
				return invocation.invoke();
			}
		}

		/* HTTPS 以外ではキャッシュを無効にする */
		HttpServletResponse res = (HttpServletResponse) invocation.getInvocationContext().get(
				"com.opensymphony.xwork2.dispatcher.HttpServletResponse");
		HttpServletRequest req = (HttpServletRequest) invocation.getInvocationContext().get(
				"com.opensymphony.xwork2.dispatcher.HttpServletRequest");
		// Headers are only touched when both servlet objects are present in the invocation
		// context.
		if (res != null && req != null) {
			if (!req.getScheme().toLowerCase().equals("https")) {
				res.setHeader("Pragma", "no-cache");
				res.setHeader("Cache-Control", "private, no-cache, no-store");
			}
			res.setHeader("Expires", "-1");
		}

		return invocation.invoke();
	}

	/**
	 * Comma-separated prefixes are trimmed, e.g. " /img, /css " gives ["/img", "/css"]; a blank
	 * value clears all exclusions, and an empty token such as from "a,,b" matches every path.
	 */
	public void setExcludes(String excludes) {
		this.excludes = excludes;
		if (StringUtils.isBlank(excludes)) {
			excludeArray = new String[] {};
		} else {
			String[] tokens = excludes.split(",");
			excludeArray = new String[tokens.length];
			for (int i = 0; i < tokens.length; i++) {
				excludeArray[i] = tokens[i].trim();
			}
		}
	}
}
