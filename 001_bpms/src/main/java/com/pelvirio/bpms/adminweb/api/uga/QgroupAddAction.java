/*
 * Creates a group for one request: a QgroupNewEntry filled from request parameters goes to
 * addQgroup on the user API service, and the created QgroupEntry it returns is kept in newQgroup.
 * The JSON output shows that entry under the name qgroup instead of the getter's property name.
 */
package com.pelvirio.bpms.adminweb.api.uga;

import com.opensymphony.xwork2.ModelDriven;
import com.pelvirio.bpms.api.user.QgroupEntry;
import com.pelvirio.bpms.api.user.QgroupNewEntry;
import com.pelvirio.bpms.api.user.QuserApiService;
import com.pelvirio.bpms.core.exception.QbpmException;
import com.pelvirio.bpms.web.ActionSupport;

import org.apache.struts2.json.annotations.JSON;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-uga-qgroupAddAction")
@Scope("request")
public class QgroupAddAction extends ActionSupport implements ModelDriven<QgroupNewEntry> {

	@Autowired
	private QuserApiService quserApiService;

	private QgroupNewEntry model;
	private QgroupEntry newQgroup;

	public QgroupAddAction() {
		model = new QgroupNewEntry();
	}

	public String add() throws QbpmException {
		// A thrown QbpmException leaves newQgroup null.
		newQgroup = quserApiService.addQgroup(model);
		return "success";
	}

	@Override
	public QgroupNewEntry getModel() {
		return model;
	}

	@JSON(name = "qgroup")
	public QgroupEntry getNewQgroup() {
		return newQgroup;
	}

}
