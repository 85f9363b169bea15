/*
 * Creates a user for one request: a QuserNewEntry filled from request parameters goes to addQuser
 * on the user API service, and the QuserEntryView it returns is kept in newQuser and shown in JSON
 * under the name quser.
 */
package com.pelvirio.bpms.adminweb.api.uga;

import com.opensymphony.xwork2.ModelDriven;
import com.pelvirio.bpms.api.user.QuserApiService;
import com.pelvirio.bpms.api.user.QuserEntryView;
import com.pelvirio.bpms.api.user.QuserNewEntry;
import com.pelvirio.bpms.core.exception.QbpmException;
import com.pelvirio.bpms.web.ActionSupport;

import org.apache.struts2.json.annotations.JSON;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-uga-quserAddAction")
@Scope("request")
public class QuserAddAction extends ActionSupport implements ModelDriven<QuserNewEntry> {

	@Autowired
	private QuserApiService quserApiService;

	private QuserNewEntry model;
	private QuserEntryView newQuser;

	public QuserAddAction() {
		model = new QuserNewEntry();
	}

	public String add() throws QbpmException {
		// If addQuser throws a QbpmException, newQuser stays null and success is not returned.
		newQuser = quserApiService.addQuser(model);
		return "success";
	}

	@Override
	public QuserNewEntry getModel() {
		return model;
	}

	@JSON(name = "quser")
	public QuserEntryView getNewQuser() {
		return newQuser;
	}

}
