/*
 * Request-scoped action for a process instance's data form. view fills the model through the
 * process data context without running validation, save writes the model back, and the group lists
 * feed selection inputs on the page. getScopeKey reads the servlet request, which the framework
 * must set through setServletRequest before the key is needed.
 */
package com.pelvirio.bpms.userweb.pim.action;

import com.google.common.collect.Lists;
import com.pelvirio.bpms.core.PdvQbpmContext;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.formdata.ProcessInstanceDataForm;
import com.pelvirio.bpms.core.model.processdata.MeQgroup;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.userweb.action.AbstractDataFormAction;
import com.pelvirio.bpms.userweb.pe.discussion.DiscussionFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.validation.SkipValidation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("pim-processInstanceFormAction")
@Scope("request")
public class ProcessInstanceFormAction extends AbstractDataFormAction<ProcessInstanceDataForm> implements ServletRequestAware {

	private static final long serialVersionUID = Long.parseLong("$Rev: 14119 $".split(" ")[1]);

	private static final Logger log = LoggerFactory.getLogger(ProcessInstanceFormAction.class);

	@Override
	public ProcessInstanceDataForm getModel() {
		return super.getModel();
	}

	private HttpServletRequest request;

	@Autowired private DiscussionFactory discussionFactory;
	@Autowired private PdvQbpmContext pdvQbpmContext;

	private List<Qgroup> qgroups = null;
	private List<Qgroup> qgroupsWithMe = null;

	@Override
	public String getScopeKey() {
		// Appending the processInstanceId parameter gives each instance its own key, for example
		// the class's canonical name followed by "42"; without the parameter every instance shares
		// the bare name.
		String key = ProcessInstanceDataForm.class.getCanonicalName();
		if(request.getParameter("processInstanceId") != null)
			key += request.getParameter("processInstanceId");

		return key;
	}

	private boolean iframe = true;

	public boolean isIframe() {
		return iframe;
	}

	public void setIframe(boolean iframe) {
		this.iframe = iframe;
	}

	@SkipValidation
	public String view() {
		pdvQbpmContext.prepareForm(getModel());
		return SUCCESS;
	}

	public List<Qgroup> getQgroups() {
		// Fetched on the first call only and reused for the rest of this request-scoped action.
		if (qgroups == null) {
			qgroups = getQbpmContext().findQgroups();
		}
		return qgroups;
	}

	/**
	 * Calls getQgroups first so qgroups is loaded, then copies it and inserts a MeQgroup at index
	 * 0. The copy leaves qgroups unchanged, and both lists are cached for the request.
	 */
	public List<Qgroup> getQgroupsWithMe() {
		if (qgroupsWithMe == null) {
			getQgroups();
			qgroupsWithMe = Lists.newArrayList(qgroups);
			qgroupsWithMe.add(0, new MeQgroup());
		}
		return qgroupsWithMe;
	}

	public String save() throws AuthorityViolationException {
		pdvQbpmContext.saveForm(getModel());
		return SUCCESS;
	}

	public void setServletRequest(HttpServletRequest request) {
		this.request = request;
	}

}
