package com.pelvirio.bpms.core.model;

/**
 * The name of the node an active token of a process instance is at, built by the JPQL
 * "select new com.pelvirio.bpms.core.model.TokenView(i.id, n.name)" in
 * ProcessInstanceSearchService.
 */
public class TokenView {

	private Long processInstanceId;

	private String nodeName;

	public TokenView(Long processInstanceId, String nodeName) {
		this.processInstanceId = processInstanceId;
		this.nodeName = nodeName;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public String getNodeName() {
		return nodeName;
	}

}
