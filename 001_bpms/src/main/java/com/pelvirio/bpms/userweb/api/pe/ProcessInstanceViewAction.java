/*
 * Loads one process instance together with its process data and wraps both in a view. The
 * ProcessInstanceIdEntry model is bound through ModelDriven and validated first. A lookup that
 * finds no entity is turned into ProcessInstanceDoesNotExistException. On success
 * getProcessInstance returns the built view.
 */
package com.pelvirio.bpms.userweb.api.pe;

import com.google.common.collect.Lists;
import com.opensymphony.xwork2.ModelDriven;
import com.pelvirio.bpms.api.EntryValidator;
import com.pelvirio.bpms.api.ProcessInstanceIdEntry;
import com.pelvirio.bpms.api.ValidationException;
import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.exception.ProcessInstanceDoesNotExistException;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessInstanceView;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import javax.persistence.EntityNotFoundException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-pe-processInstanceViewAction")
@Scope("request")
public class ProcessInstanceViewAction extends ActionSupport implements ModelDriven<ProcessInstanceIdEntry> {

	/**
	 * Nothing in the shown code reads or writes this field; the id comes from the model instead.
	 */
	private Long processInstanceId;

	@Autowired
	private PeQbpmContext peQbpmContext;

	@Autowired
	private EntryValidator entryValidator;

	private ProcessInstanceView processInstance;

	private ProcessInstanceIdEntry model = new ProcessInstanceIdEntry();

	public String view() throws ValidationException, ProcessInstanceDoesNotExistException {
		// This runs first so that the id is known to be valid before getProcessInstanceIdAsLong
		// converts it.
		entryValidator.validate(model);

		try {
			// Starts empty, and the context fills it as an out-parameter with the instance's
			// process data while it returns the instance itself.
			List<ProcessDataInstance> data = Lists.newArrayList();
			ProcessInstance pi = peQbpmContext.findProcessInstanceAndProcessDataInstances(model.getProcessInstanceIdAsLong(), data);

			processInstance = new ProcessInstanceView(pi, data);
		} catch (EntityNotFoundException e) {
			// Reports the id as the client sent it, in string form, not the converted Long.
			throw new ProcessInstanceDoesNotExistException(model.getProcessInstanceId());
		}
		return "success";
	}

	public ProcessInstanceView getProcessInstance() {
		return processInstance;
	}

	@Override
	public ProcessInstanceIdEntry getModel() {
		return model;
	}

}
