/*
 * Updates a user for one request: a QuserUpdateEntry filled from request parameters is passed to
 * updateQuser on the user API service, and the QuserEntryView it returns is kept in updatedQuser
 * and shown in JSON under the name quser.
 */
package com.pelvirio.bpms.adminweb.api.uga;

import com.opensymphony.xwork2.ModelDriven;
import com.pelvirio.bpms.api.user.QuserApiService;
import com.pelvirio.bpms.api.user.QuserEntryView;
import com.pelvirio.bpms.api.user.QuserUpdateEntry;
import com.pelvirio.bpms.core.exception.QbpmException;
import com.pelvirio.bpms.web.ActionSupport;

import org.apache.struts2.json.annotations.JSON;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-uga-quserUpdateAction")
@Scope("request")
public class QuserUpdateAction extends ActionSupport implements ModelDriven<QuserUpdateEntry> {

	@Autowired
	private QuserApiService quserApiService;

	private QuserUpdateEntry model;
	private QuserEntryView updatedQuser;

	public QuserUpdateAction() {
		model = new QuserUpdateEntry();
	}

	public String update() throws QbpmException {
		// A thrown QbpmException leaves updatedQuser null and returns no success result.
		updatedQuser = quserApiService.updateQuser(model);
		return "success";
	}

	@Override
	public QuserUpdateEntry getModel() {
		return model;
	}

	@JSON(name = "quser")
	public QuserEntryView getUpdatedQuser() {
		return updatedQuser;
	}
}
