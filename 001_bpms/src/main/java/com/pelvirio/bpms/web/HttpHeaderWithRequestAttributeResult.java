/*
 * Header result that first copies its configured name-value pairs into the current request's
 * attributes, then lets the parent set status and headers.
 */
package com.pelvirio.bpms.web;

import com.opensymphony.xwork2.ActionInvocation;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.HttpHeaderResult;

public class HttpHeaderWithRequestAttributeResult extends HttpHeaderResult {
	private Map<String, String> attributes = new HashMap<String, String>();

	@Override
	public void execute(ActionInvocation invocation) throws Exception {
		HttpServletRequest request = ServletActionContext.getRequest();
		// Attributes are set before super.execute so anything the parent triggers can read them;
		// an existing request attribute with the same name is replaced.
		for (String key : attributes.keySet()) {
			request.setAttribute(key, attributes.get(key));
		}
		super.execute(invocation);
	}

	/**
	 * @param attributes
	 *            the attributes to set
	 */
	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	/**
	 * @return the attributes
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}

}
