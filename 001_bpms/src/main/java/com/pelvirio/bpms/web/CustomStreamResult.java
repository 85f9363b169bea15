/*
 * Stream result that adds configured plain and date response headers, plus Last-Modified when
 * available, before the parent writes the stream, so all of them precede the body.
 */
package com.pelvirio.bpms.web;

import com.opensymphony.xwork2.ActionInvocation;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.StreamResult;

/**
 * 任意のヘッダーを付与する StreamResult
 */
public class CustomStreamResult extends StreamResult {

	/**
	 * Header names to values; each is added with addHeader, so it sits alongside any existing
	 * header of the same name rather than replacing it.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> dateHeaders = new HashMap<String, String>();

	@Override
	protected void doExecute(String finalLocation, ActionInvocation invocation) throws Exception {
		HttpServletResponse response = ServletActionContext.getResponse();

		// ユーザー定義可能なヘッダーを増やす
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			response.addHeader(entry.getKey(), entry.getValue());
		}

		long now = System.currentTimeMillis();
		// 値は現在時刻からの秒数
		for (Map.Entry<String, String> entry : dateHeaders.entrySet()) {
			// Each value is seconds from now: "3600" gives now plus 3,600,000 ms; a non-numeric
			// value throws NumberFormatException and aborts the result.
			response.addDateHeader(entry.getKey(), now + (Long.parseLong(entry.getValue()) * 1000));
		}
		setLastModifiedIfExists(response, invocation);

		super.doExecute(finalLocation, invocation);
	}

	private void setLastModifiedIfExists(HttpServletResponse response, ActionInvocation invocation) {
		// Last-Modified comes from the action's value stack and is added only when a lastModified
		// value resolves there.
		String lastModified = invocation.getStack().findString("lastModified");
		if (lastModified != null) {
			response.addHeader("Last-Modified", lastModified);
		}
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public void setDateHeaders(Map<String, String> dateHeaders) {
		this.dateHeaders = dateHeaders;
	}

	public Map<String, String> getDateHeaders() {
		return dateHeaders;
	}

}
