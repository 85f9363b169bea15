/*
 * Loads, edits and saves the form design attached to one node of a process model, in either XML or
 * HTML form. view loads the stored design and keeps it only when its type ordinal equals the
 * requested type; its detail then goes into formXml, which getInputStream streams as UTF-8. update
 * checks HTML input for a body part before saving through updateActivityFormDesign. editHtml
 * forces the HTML type before reusing view, and viewDefaultHtml fills formXml with a generated
 * template.
 */
package com.pelvirio.bpms.userweb.pmm.action;

import com.pelvirio.bpms.core.PmmQbpmContext;
import com.pelvirio.bpms.core.dao.ActivityFormDesignDao;
import com.pelvirio.bpms.core.model.ActivityFormDesign;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.service.FormHtmlTemplateBuilder;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.ByteArrayInputStream;
import java.io.IOError;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ActivityFormDesignAction extends ActionSupport {
	@Autowired
	private PmmQbpmContext pmmQbpmContext;

	@Autowired
	private ActivityFormDesignDao activityFormDesignDao;

	@Autowired
	private FormHtmlTemplateBuilder formHtmlTemplateBuilder;

	private Long processModelId = null;
	private Long nodeNumber = null;
	private ProcessModel processModel;
	/**
	 * Compared with the ordinal of ActivityFormDesign.Type; update and editHtml treat the value 1
	 * as the HTML case.
	 */
	private int type = 0;
	/**
	 * The same field carries the submitted text into update and the loaded or generated text out
	 * to getInputStream.
	 */
	private String formXml;
	private ActivityFormDesign activityFormDesign;

	public String view() {
		this.processModel = pmmQbpmContext.findProcessModel(processModelId);
		this.activityFormDesign = pmmQbpmContext.findActivityFormDesign(this.processModel, nodeNumber);
		// If a design with ordinal 0 is stored but type 1 is requested, the design is dropped and
		// formXml is left unchanged.
		if (this.activityFormDesign != null && this.activityFormDesign.getType().ordinal() != this.type) {
			this.activityFormDesign = null;
		}
		if (this.activityFormDesign != null) {
			this.formXml = this.activityFormDesign.getDetail();
		}

		return "success";
	}

	public InputStream getInputStream() {
		// A null formXml becomes an empty stream rather than an error.
		if (this.formXml == null) {
			this.formXml = "";
		}
		try {
			return new ByteArrayInputStream(this.formXml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IOError(e);
		}
	}

	public String update() {
		this.processModel = pmmQbpmContext.findProcessModel(processModelId);

		// Only type 1 is checked for a body, and other types are saved without any check.
		if (this.type == 1) {
			validateHtml();
		}
		// Field errors from validateHtml, and any recorded earlier, return INPUT without saving.
		if (hasErrors()) {
			return INPUT;
		}

		ActivityFormDesign activityFormDesign = pmmQbpmContext.updateActivityFormDesign(
				this.processModel, nodeNumber, this.formXml, this.type);
		// The message key depends on the result: a design is reported as saved and null is
		// reported as a deletion.
		if (activityFormDesign != null) {
			addMessage(getText("message.pmm.ProcessModel.Version.HtmlTemplate.save"));
		} else {
			addMessage(getText("message.pmm.ProcessModel.Version.HtmlTemplate.delete"));
		}

		return SUCCESS;
	}

	private void validateHtml() {
		// Blank input skips the body check, so it goes straight to updateActivityFormDesign.
		if (isEmptyInput()) {
			return;
		}

		// Of the parts extractParts returns, only the "body" entry is checked here.
		Map<String, String> extractParts = this.formHtmlTemplateBuilder.extractParts(this.formXml);

		String body = extractParts.get("body");
		if (StringUtils.isBlank(body)) {
			addFieldError("formXml",
					getText("message.pmm.ProcessModel.Version.HtmlTemplate.noBody"));
		}
	}

	private boolean isEmptyInput() {
		if (StringUtils.isBlank(this.formXml)) {
			return true;
		}

		return false;
	}

	public String edit() {
		this.processModel = pmmQbpmContext.findProcessModel(this.processModelId);
		return "success";
	}

	public String editHtml() {
		this.type = 1;
		// Setting type first makes the filter in view keep only a stored design whose ordinal is
		// 1.
		view();
		if (this.activityFormDesign != null && this.activityFormDesign.getType() == ActivityFormDesign.Type.HTML) {
			this.formXml = this.activityFormDesign.getDetail();
		}

		return "success";
	}

	public String viewDefaultHtml() {
		// The template is built from the process model id, and no stored design is read.
		this.formXml = pmmQbpmContext.createDefaultFormTemplateHtml(this.processModelId);

		return "success";
	}

	public void setProcessModelId(Long processModelId) {
		this.processModelId = processModelId;
	}

	public Long getProcessModelId() {
		return processModelId;
	}

	public Long getNodeNumber() {
		return nodeNumber;
	}

	public void setNodeNumber(Long nodeNumber) {
		this.nodeNumber = nodeNumber;
	}

	public ProcessModel getProcessModel() {
		return processModel;
	}

	public void setFormXml(String formXml) {
		this.formXml = formXml;
	}

	public String getFormXml() {
		return this.formXml;
	}

	public void setType(int type) {
		this.type = type;
	}

}
