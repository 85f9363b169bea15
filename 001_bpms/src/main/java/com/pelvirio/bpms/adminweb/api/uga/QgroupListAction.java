/*
 * Lists the groups returned by listQgroup on the user API service for one request; no request
 * parameters are read, and the list goes out in JSON as qgroups.
 */
package com.pelvirio.bpms.adminweb.api.uga;

import com.pelvirio.bpms.api.user.QgroupEntry;
import com.pelvirio.bpms.api.user.QuserApiService;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.apache.struts2.json.annotations.JSON;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-uga-qgroupListAction")
@Scope("request")
public class QgroupListAction extends ActionSupport {
	@Autowired
	private QuserApiService quserApiService;
	private List<QgroupEntry> qgroups;

	public String list() {
		// list declares no checked exception, so this call can only fail with an unchecked one.
		qgroups = quserApiService.listQgroup();
		return "success";
	}

	@JSON(name = "qgroups")
	public List<QgroupEntry> getQgroups() {
		return qgroups;
	}
}
