/*
 * Exception that records a failed HTTP request: the target URL and the name/value parameters sent,
 * plus either the returned status code and body or the underlying cause.
 */
package com.pelvirio.bpms.core.event;

import java.util.List;

import org.apache.commons.httpclient.NameValuePair;

public class HttpMessageThrowException extends Exception {

	private int statusCode;
	private final String requestUrl;
	private final List<NameValuePair> requestParams;
	private String response;

	public int getStatusCode() {
		return statusCode;
	}

	public List<NameValuePair> getRequestParams() {
		return requestParams;
	}

	public String getResponse() {
		return response;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	/**
	 * Used when a response arrived; no cause is attached.
	 */
	public HttpMessageThrowException(String requestUrl, List<NameValuePair> requestParams, int statusCode, String response) {
		this.statusCode = statusCode;
		this.requestUrl = requestUrl;
		this.requestParams = requestParams;
		this.response = response;
	}

	/**
	 * Used when no response was obtained, so getStatusCode returns 0 and getResponse returns null.
	 */
	public HttpMessageThrowException(String requestUrl, List<NameValuePair> requestParams, Throwable rootCause) {
		super(rootCause);
		this.requestUrl = requestUrl;
		this.requestParams = requestParams;
	}

}
