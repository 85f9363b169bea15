/*
 * Starts a process from a startable activity and returns the first workitem as JSON. The
 * ActivityIdEntry model is filled from the request through ModelDriven. start() validates it,
 * starts the process, looks the created workitem up again through findAndCheckWorkitem, and then
 * loads its view. Any validation, licence or quota failure from those calls propagates, and in
 * that case workitemView stays null.
 */
package com.pelvirio.bpms.userweb.api.pe;

import com.opensymphony.xwork2.ModelDriven;
import com.pelvirio.bpms.api.EntryValidator;
import com.pelvirio.bpms.api.ValidationException;
import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.license.InstanceNumberExceedingException;
import com.pelvirio.bpms.core.license.OverQuotaException;
import com.pelvirio.bpms.core.license.UserNumberExceedingException;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.WorkitemView;
import com.pelvirio.bpms.core.service.LicenseService;
import com.pelvirio.bpms.web.ActionSupport;

import org.apache.struts2.json.annotations.JSON;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-pe-processInstanceAction")
@Scope("request")
public class ProcessInstanceAction extends ActionSupport implements ModelDriven<ActivityIdEntry> {

	@Autowired
	private PeQbpmContext peQbpmContext;

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private EntryValidator entryValidator;

	private WorkitemView workitemView;

	/**
	 * This is created eagerly so that ModelDriven binding has an object to fill before start()
	 * runs.
	 */
	private ActivityIdEntry model = new ActivityIdEntry();

	public String start() throws ValidationException, InstanceNumberExceedingException, UserNumberExceedingException, OverQuotaException {
		// Validation must come before getActivityIdAsLong, because the conversion depends on the
		// string having passed its range checks.
		entryValidator.validate(model);

		Workitem workitem = peQbpmContext.startProcess(model.getActivityIdAsLong());
		peQbpmContext.findAndCheckWorkitem(workitem.getId());

		workitemView = peQbpmContext.findWorkitemView(workitem.getId());

		return "success";
	}

	/**
	 * Serialised under the key "workitem" rather than the property name.
	 */
	@JSON(name="workitem")
	public WorkitemView getWorkitemView() {
		return workitemView;
	}

	@Override
	public ActivityIdEntry getModel() {
		return model;
	}

}
