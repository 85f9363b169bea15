/*
 * Shows a workitem's form as XML and saves the data sent back for it. viewXml() executes the
 * workitem into the model, opens the discussions the form can write to, and marshals the form.
 * save() validates, saves the input data, and closes those discussions first unless the data is
 * only being saved. Every path, errors included, leaves its output in the xml field, which getXml
 * serves as UTF-8. Error paths build a failed WorkitemFormResult from the collected field errors
 * and return "error".
 */
package com.pelvirio.bpms.userweb.api.pe;

import com.pelvirio.bpms.archiver.WorkitemFormJaxbParser;
import com.pelvirio.bpms.archiver.WorkitemFormResultJaxbParser;
import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.error.ProcessDataValidationErrors;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.formdata.FormData;
import com.pelvirio.bpms.core.model.formdata.WorkitemForm;
import com.pelvirio.bpms.core.model.formdata.WorkitemFormResult;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.userweb.action.AbstractDataFormAction;
import com.pelvirio.bpms.userweb.pe.discussion.DiscussionFactory;

import java.io.ByteArrayInputStream;
import java.io.IOError;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.persistence.EntityNotFoundException;
import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.validation.SkipValidation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-pe-workitemFormAction")
@Scope("request")
public class WorkitemFormAction extends AbstractDataFormAction<WorkitemForm>
		implements ServletRequestAware {

	/**
	 * Parses the second space-separated token of the keyword string as a long, so if that token is
	 * not numeric the class fails to initialise.
	 */
	private static final long serialVersionUID = Long.parseLong("$Rev: 14119 $".split(" ")[1]);

	private static final Logger log = LoggerFactory.getLogger(WorkitemFormAction.class);

	private HttpServletRequest request;

	@Autowired
	private PeQbpmContext peQbpmContext;

	@Autowired
	private DiscussionFactory discussionFactory;

	@Autowired
	private WorkitemFormJaxbParser workitemFormJaxbParser;

	@Autowired
	private WorkitemFormResultJaxbParser workitemFormResultJaxbParser;

	protected Long workitemId;

	/**
	 * Holds the last marshalled output, either a form or a result, and is shared by viewXml, save
	 * and returnError.
	 */
	private String xml = null;

	private boolean forApi = false;

	private boolean errorAsXml = true;

	private boolean presetForm = false;

	public void setServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	@Override
	public WorkitemForm getModel() {
		return super.getModel();
	}

	@Override
	public String getScopeKey() {
		// The key is the form's canonical class name followed by the workitem id, so each workitem
		// gets its own scope; for id 42 it ends in "WorkitemForm42". The bound field takes
		// priority over the raw request parameter, and with neither present the key is the plain
		// class name.
		String key = WorkitemForm.class.getCanonicalName();
		if (workitemId != null) {
			return new StringBuilder().append(key).append(workitemId.toString()).toString();
		} else if (request.getParameter("workitemId") != null) {
			return new StringBuilder().append(key).append(request.getParameter("workitemId")).toString();
		} else {
			return key;
		}
	}

	/**
	 * @see PeQbpmContext#executeWorkitem(long, WorkitemForm)
	 */
	public void setWorkitemId(Long workitemId) {
		this.workitemId = workitemId;
	}

	@SkipValidation
	public String viewXml() throws AuthorityViolationException, ParseException {
		if (workitemId == null) {
			// A missing id is reported as a field error and marshalled as XML, so no exception is
			// thrown.
			addFieldError("workitemId", getText("validation.required"));
			return returnError();
		}

		try {
			// This fills the model with the workitem's form data, and a nonexistent workitem is
			// reported as an invalid workitemId.
			peQbpmContext.executeWorkitem(workitemId, getModel());
		} catch (EntityNotFoundException e) {
			addFieldError("workitemId", getText("validation.invalid"));
			return returnError();
		}
		// This must follow executeWorkitem, because it walks the data entries that the call has
		// just placed in the model.
		startDiscussion();
		WorkitemForm form = getModel();
		xml = workitemFormJaxbParser.marshal(form);
		return "success";
	}

	public InputStream getXml() {
		try {
			// UTF-8 is always supported by the Java platform, so the IOError branch is not
			// expected to run.
			return new ByteArrayInputStream(xml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IOError(e);
		}
	}

	@SkipValidation
	public String save() throws AuthorityViolationException, ParseException {
		// Validation is called by hand because @SkipValidation turns off the framework's automatic
		// run for this method.
		validate();

		if (hasErrors()) {
			return returnError();
		}

		if (getModel().isSaveOnly()) {
			// Passing false saves the data for a save-only request; discussions stay open in that
			// case.
			peQbpmContext.saveInputData(workitemId, getModel(), false);
		} else {
			// Discussions are closed before the final save, so they end even if the save call then
			// throws.
			finishDiscussion();
			peQbpmContext.saveInputData(workitemId, getModel());
		}

		// A default WorkitemFormResult is marshalled as the success response.
		xml = workitemFormResultJaxbParser.marshal(new WorkitemFormResult());

		return "success";
	}

	private String returnError() throws ParseException {
		WorkitemFormResult result = new WorkitemFormResult();

		result.setSuccess(false);

		ProcessDataValidationErrors errors = new ProcessDataValidationErrors();
		// The inherited buildError copies the errors collected on this action into the result, so
		// it must run after every addFieldError or validate() call.
		buildError(errors);
		result.setErrors(errors);

		xml = workitemFormResultJaxbParser.marshal(result);

		return "error";
	}

	protected void finishDiscussion() {
		endDiscussion();
	}

	protected void startDiscussion() {
		// Only entries that are discussions and writable in this form get a discussion. Each is
		// keyed by the workitem id and the entry id and created for the user of the current
		// context.
		for (FormData entry : getModel().getData().values()) {
			if (entry.getDataType() == ProcessDataDefinition.DataType.DISCUSSION && entry.getAccessibility().isWritable()) {
				discussionFactory.create(
						workitemId,
						entry.getId(),
						QbpmConfiguration.getCurrentQbpmContext().getQuser());
			}
		}
	}

	private void endDiscussion() {
		// Uses the same discussion-and-writable test as startDiscussion, so it closes exactly the
		// discussions that would have been opened for this model's data.
		for (FormData entry : getModel().getData().values()) {
			if (entry.getDataType() == ProcessDataDefinition.DataType.DISCUSSION && entry.getAccessibility().isWritable()) {
				discussionFactory.close(workitemId, entry.getId());
			}
		}
	}

	public boolean isPresetForm() {
		return presetForm;
	}

	public void setPresetForm(boolean presetForm) {
		this.presetForm = presetForm;
	}

	public boolean isForApi() {
		return forApi;
	}

	public void setForApi(boolean forApi) {
		this.forApi = forApi;
	}

	public boolean isErrorAsXml() {
		return errorAsXml;
	}

	public void setErrorAsXml(boolean errorAsXml) {
		this.errorAsXml = errorAsXml;
	}

}
