/*
 * Looks up one group by name for one request: the NameEntry model is filled from request
 * parameters, findByName asks the user API service for the matching group, and the result is
 * exposed in JSON as qgroup.
 */
package com.pelvirio.bpms.adminweb.api.uga;

import com.opensymphony.xwork2.ModelDriven;
import com.pelvirio.bpms.api.ValidationException;
import com.pelvirio.bpms.api.user.NameEntry;
import com.pelvirio.bpms.api.user.QgroupEntry;
import com.pelvirio.bpms.api.user.QuserApiService;
import com.pelvirio.bpms.core.exception.QgroupDoesNotExistException;
import com.pelvirio.bpms.web.ActionSupport;

import org.apache.struts2.json.annotations.JSON;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-uga-qgroupFindAction")
@Scope("request")
public class QgroupFindAction extends ActionSupport implements ModelDriven<NameEntry> {

	@Autowired
	private QuserApiService quserApiService;

	private NameEntry model;
	private QgroupEntry qgroup;

	public QgroupFindAction() {
		model = new NameEntry();
	}

	/**
	 * Declares ValidationException and QgroupDoesNotExistException in place of QbpmException;
	 * either one leaves qgroup null and success unreturned.
	 */
	public String findByName() throws ValidationException, QgroupDoesNotExistException {
		qgroup = quserApiService.findQgroupByName(model);
		return "success";
	}

	@Override
	public NameEntry getModel() {
		return model;
	}

	@JSON(name = "qgroup")
	public QgroupEntry getQgroup() {
		return qgroup;
	}
}
