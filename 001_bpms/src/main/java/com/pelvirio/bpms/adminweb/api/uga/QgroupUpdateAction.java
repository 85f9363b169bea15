/*
 * Updates a group for one request: a QgroupUpdateEntry filled from request parameters is passed to
 * updateQgroup on the user API service, and the QgroupEntry it returns is held in qgroup and
 * exposed in JSON.
 */
package com.pelvirio.bpms.adminweb.api.uga;

import com.opensymphony.xwork2.ModelDriven;
import com.pelvirio.bpms.api.user.QgroupEntry;
import com.pelvirio.bpms.api.user.QgroupUpdateEntry;
import com.pelvirio.bpms.api.user.QuserApiService;
import com.pelvirio.bpms.core.exception.QbpmException;
import com.pelvirio.bpms.web.ActionSupport;

import org.apache.struts2.json.annotations.JSON;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-uga-qgroupUpdateAction")
@Scope("request")
public class QgroupUpdateAction extends ActionSupport implements ModelDriven<QgroupUpdateEntry> {

	@Autowired
	private QuserApiService quserApiService;

	private QgroupUpdateEntry model;
	private QgroupEntry qgroup;

	public QgroupUpdateAction() {
		model = new QgroupUpdateEntry();
	}

	public String update() throws QbpmException {
		// A thrown QbpmException leaves qgroup null.
		qgroup = quserApiService.updateQgroup(model);
		return "success";
	}

	@Override
	public QgroupUpdateEntry getModel() {
		return model;
	}

	/**
	 * With no name given, the JSON output keeps the property name qgroup for this value.
	 */
	@JSON
	public QgroupEntry getQgroup() {
		return qgroup;
	}
}
