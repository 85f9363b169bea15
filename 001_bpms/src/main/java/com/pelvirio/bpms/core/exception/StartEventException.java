/*
 * Checked error for a start event that gathers entries in a start event error object and may carry
 * the servlet request, node and process model info id; setters let callers add context after
 * construction.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.core.error.StartEventError;
import com.pelvirio.bpms.core.model.Node;

import javax.servlet.http.HttpServletRequest;

public class StartEventException extends Exception {

	/**
	 * Initialized before any constructor body runs, so the entry-adding constructor can append to
	 * it.
	 */
	private StartEventError startEventError = new StartEventError();
	private HttpServletRequest request;
	private Long processModelInfoId;
	private Node node;

	public StartEventException(StartEventError startEventError) {
		this.startEventError = startEventError;
	}

	public StartEventException() {
	}

	public StartEventException(String message, Throwable cause) {
		super(message, cause);
	}

	public StartEventException(String message) {
		super(message);
	}

	public StartEventException(String message, String itemName) {
		// Passes a null node, so no model info id is derived.
		this(null, message, itemName);
	}

	public StartEventException(Node node, String message, String itemName) {
		super(message);
		this.node = node;
		if (node != null) {
			// Walks from node to process model to model info to get the id, so the node's model
			// chain must be present.
			this.processModelInfoId = node.getProcessModel().getProcessModelInfo().getId();
		}
		this.startEventError.addEntry(message, itemName);
	}

	public StartEventException(Throwable cause) {
		super(cause);
	}

	public StartEventError getStartEventError() {
		return startEventError;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public Long getProcessModelInfoId() {
		return processModelInfoId;
	}

	public void setProcessModelInfoId(Long processModelInfoId) {
		this.processModelInfoId = processModelInfoId;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}
}
