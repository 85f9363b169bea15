/*
 * Adds a membership for one request: Struts fills the MembershipEntry returned by getModel from
 * request parameters, add passes it to the user API service, and the view the service returns is
 * exposed as JSON through getMembership. Request scope gives each HTTP request its own instance,
 * so neither model nor result carries over between calls.
 */
package com.pelvirio.bpms.adminweb.api.uga;

import com.opensymphony.xwork2.ModelDriven;
import com.pelvirio.bpms.api.user.MembershipEntry;
import com.pelvirio.bpms.api.user.MembershipEntryView;
import com.pelvirio.bpms.api.user.QuserApiService;
import com.pelvirio.bpms.core.exception.QbpmException;
import com.pelvirio.bpms.web.ActionSupport;

import org.apache.struts2.json.annotations.JSON;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-uga-membershipAddAction")
@Scope("request")
public class MembershipAddAction extends ActionSupport implements
		ModelDriven<MembershipEntry> {

	@Autowired
	private QuserApiService quserApiService;

	private MembershipEntry model;
	private MembershipEntryView membership;

	public MembershipAddAction() {
		model = new MembershipEntry();
	}

	public String add() throws QbpmException {
		// If the service throws a QbpmException, membership stays null and success is not
		// returned.
		membership = quserApiService.addMembership(model);
		return "success";
	}

	@Override
	public MembershipEntry getModel() {
		return model;
	}

	@JSON
	public MembershipEntryView getMembership() {
		return membership;
	}

}
