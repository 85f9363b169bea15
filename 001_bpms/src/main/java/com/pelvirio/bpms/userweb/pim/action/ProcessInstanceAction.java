/*
 * Request-scoped actions on one process instance: view, stop and delete it, plus a statistics page
 * tied to a process model. Each action reads ids from setters and stores what it looked up in
 * fields the result pages read through getters.
 */
package com.pelvirio.bpms.userweb.pim.action;

import com.pelvirio.bpms.core.PdvQbpmContext;
import com.pelvirio.bpms.core.PimQbpmContext;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("pim-processInstanceAction")
@Scope("request")
public class ProcessInstanceAction extends ActionSupport {

	private static final Logger log = LoggerFactory.getLogger(ProcessInstanceAction.class);

	@Autowired private PimQbpmContext pimQbpmContext;
	@Autowired private PdvQbpmContext pdvQbpmContext;

	private Long processModelInfoId;
	private ProcessModelInfo processModelInfo;

	private Long processInstanceId;
	private ProcessInstance processInstance;

	private List<ProcessDataInstance> processDataInstances;

	/**
	 * Stays true unless the request sets it.
	 */
	private boolean iframe = true;

	/**
	 * With a null or negative id, processModelInfo stays null and the page still succeeds.
	 */
	public String statistics() {
		if (processModelInfoId != null && processModelInfoId >= 0) {
			processModelInfo = pimQbpmContext.findAuthorizedProcessModelInfo(processModelInfoId);
		}
		return SUCCESS;
	}

	/**
	 * The id goes to the context without a range check here; the instance it returns is kept for
	 * the result page, and delete works the same way.
	 */
	public String stop() {
		processInstance = pimQbpmContext.stopProcessInstance(processInstanceId);
		return SUCCESS;
	}

	public String delete() {
		processInstance = pimQbpmContext.deleteProcessInstance(processInstanceId);
		return SUCCESS;
	}

	/**
	 * First loads the instance through the process data context, which fills the list passed in
	 * with its data instances. If that context refuses access, only the instance is loaded through
	 * the pim context, so a user without data rights can still see it. A null or negative id
	 * throws IllegalArgumentException.
	 */
	public String view() {
		if (processInstanceId != null && processInstanceId >= 0) {
			try {
				processDataInstances = new ArrayList<ProcessDataInstance>();
				processInstance = pdvQbpmContext.findProcessInstanceAndProcessDataInstances(processInstanceId, processDataInstances);
			} catch (AuthorityViolationException e) {
				processInstance = pimQbpmContext.findProcessInstance(processInstanceId);
			}

			return SUCCESS;
		}
		throw new IllegalArgumentException("process instance id >= 0");
	}

	public ProcessModelInfo getProcessModelInfo() {
		return processModelInfo;
	}

	public void setProcessModelInfoId(Long processModelInfoId) {
		this.processModelInfoId = processModelInfoId;
	}

	public Long getProcessModelInfoId() {
		return processModelInfoId;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public List<ProcessDataInstance> getProcessDataInstances() {
		return processDataInstances;
	}

	public void setIframe(boolean iframe) {
		this.iframe = iframe;
	}

	public boolean isIframe() {
		return iframe;
	}

}
