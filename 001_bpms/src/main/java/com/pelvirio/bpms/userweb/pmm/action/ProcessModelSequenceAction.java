/*
 * Request-scoped web action that shows and saves the numbering sequence of one process model,
 * chosen by processModelInfoId. view loads that sequence into the bound fields, with the refresh
 * type stored as its enum constant name. edit sends the fields back through the context, passing
 * the next value only when changeNextValue is set.
 */
package com.pelvirio.bpms.userweb.pmm.action;

import com.pelvirio.bpms.core.PmmQbpmContext;
import com.pelvirio.bpms.core.model.ProcessInstanceSequence;
import com.pelvirio.bpms.core.service.ProcessInstanceSequenceService;
import com.pelvirio.bpms.web.ActionSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(value="pmm-processModelSequenceAction")
@Scope(value = "request")
public class ProcessModelSequenceAction extends ActionSupport {

	@Autowired
	private PmmQbpmContext pmmQbpmContext;
	@Autowired
	private ProcessInstanceSequenceService processInsntanceSequenceService;

	private Long processModelInfoId;
	private Long nextValue;
	private Long initValue;
	private String refreshType;

	/**
	 * When false, edit passes null instead of nextValue, so a next value bound from the form is
	 * not sent.
	 */
	private boolean changeNextValue;

	public String view() {
		ProcessInstanceSequence seq = processInsntanceSequenceService.getSequence(processModelInfoId);
		this.nextValue = seq.getNextValue();
		this.initValue = seq.getInitValue();
		// name() stores the constant's exact name, the form that valueOf in edit turns back into a
		// RefreshType.
		this.refreshType = seq.getRefreshType().name();
		return SUCCESS;
	}

	public String edit() {
		// valueOf throws IllegalArgumentException when refreshType names no constant, and
		// NullPointerException when it is null.
		pmmQbpmContext.updateSequence(processModelInfoId, changeNextValue ? nextValue : null, initValue, ProcessInstanceSequence.RefreshType.valueOf(refreshType));
		addMessage(getText("message.Save"));
		return SUCCESS;
	}

	public Long getProcessModelInfoId() {
		return processModelInfoId;
	}

	public void setProcessModelInfoId(Long processModelInfoId) {
		this.processModelInfoId = processModelInfoId;
	}
	public Long getNextValue() {
		return nextValue;
	}
	public void setNextValue(Long nextValue) {
		this.nextValue = nextValue;
	}
	public Long getInitValue() {
		return initValue;
	}
	public void setInitValue(Long initValue) {
		this.initValue = initValue;
	}
	public String getRefreshType() {
		return refreshType;
	}
	public void setRefreshType(String refreshType) {
		this.refreshType = refreshType;
	}
	public void setChangeNextValue(boolean changeNextValue) {
		this.changeNextValue = changeNextValue;
	}
	public boolean isChangeNextValue() {
		return changeNextValue;
	}
}
