/*
 * Looks up one user by email for one request: the EmailEntry model is filled from request
 * parameters, findByEmail asks the user API service for the matching user, and the QuserEntryView
 * it returns is exposed in JSON as quser.
 */
package com.pelvirio.bpms.adminweb.api.uga;

import com.opensymphony.xwork2.ModelDriven;
import com.pelvirio.bpms.api.ValidationException;
import com.pelvirio.bpms.api.user.EmailEntry;
import com.pelvirio.bpms.api.user.QuserApiService;
import com.pelvirio.bpms.api.user.QuserEntryView;
import com.pelvirio.bpms.core.exception.QuserDoesNotExistException;
import com.pelvirio.bpms.web.ActionSupport;

import org.apache.struts2.json.annotations.JSON;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-uga-quserFindAction")
@Scope("request")
public class QuserFindAction extends ActionSupport implements ModelDriven<EmailEntry> {

	@Autowired
	private QuserApiService quserApiService;

	private QuserEntryView quser;
	private EmailEntry model;

	public QuserFindAction() {
		model = new EmailEntry();
	}

	public String findByEmail() throws ValidationException,
			QuserDoesNotExistException {
		// ValidationException or QuserDoesNotExistException from the service leaves quser null.
		quser = quserApiService.findQuserByEmail(model);
		return "success";
	}

	/**
	 * The name quser replaces the getter's property name quserView in the JSON output.
	 */
	@JSON(name = "quser")
	public QuserEntryView getQuserView() {
		return quser;
	}

	@Override
	public EmailEntry getModel() {
		return model;
	}

}
