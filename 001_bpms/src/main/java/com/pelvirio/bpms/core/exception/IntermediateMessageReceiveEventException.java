/*
 * Checked error for a message-receive event that carries an error object with entries plus
 * optional context: the servlet request, process instance id and node, which callers attach
 * through setters after construction.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.core.error.IntermediateMessageReceiveEventError;
import com.pelvirio.bpms.core.model.Node;

import javax.servlet.http.HttpServletRequest;

public class IntermediateMessageReceiveEventException extends Exception {

	/**
	 * Starts as a fresh empty error, so constructors that never receive one still let getError
	 * return an object.
	 */
	private IntermediateMessageReceiveEventError error = new IntermediateMessageReceiveEventError();
	private HttpServletRequest request;
	private Long processInstanceId;
	private Node node;

	public IntermediateMessageReceiveEventException(IntermediateMessageReceiveEventError error) {
		this.error = error;
	}

	public IntermediateMessageReceiveEventException() {
	}

	public IntermediateMessageReceiveEventException(String message, Throwable cause) {
		super(message, cause);
	}

	public IntermediateMessageReceiveEventException(String message) {
		// Delegates to the two-string constructor, so the message is also added as an error entry.
		this(message, "");
	}

	public IntermediateMessageReceiveEventException(Throwable cause) {
		super(cause);
	}

	public IntermediateMessageReceiveEventError getError() {
		return error;
	}
	
	/**
	 * Runs after field initialization, so the default error object already exists when the entry
	 * is added.
	 */
	public IntermediateMessageReceiveEventException(String message, String itemName) {
		super(message);
		error.addEntry(message, itemName);
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}
}
