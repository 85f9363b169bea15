/*
 * Looks up nodes of one wrapped ProcessModel by id.
 */
package com.pelvirio.bpms.core.model;

public class ProcessModelQuery {

	private ProcessModel model;

	public ProcessModelQuery(ProcessModel model) {
		this.model = model;
	}

	/**
	 * Scans nodes linearly and returns the first match or null; id must be non-null.
	 */
	public Node findNode(Long id) {
		for (Node node : model.getNodes()) {
			if (id.equals(node.getId())) {
				return node;
			}
		}
		return null;
	}

}
