/*
 * Lists the users returned by listQuser on the user API service for one request; no request
 * parameters are read, and the list is exposed in JSON as qusers.
 */
package com.pelvirio.bpms.adminweb.api.uga;

import com.pelvirio.bpms.api.user.QuserApiService;
import com.pelvirio.bpms.api.user.QuserEntryView;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.apache.struts2.json.annotations.JSON;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-uga-quserListAction")
@Scope("request")
public class QuserListAction extends ActionSupport {
	@Autowired
	private QuserApiService quserApiService;
	private List<QuserEntryView> qusers;

	public String list() {
		// list declares no checked exception, so listQuser can fail here only with an unchecked
		// one.
		qusers = quserApiService.listQuser();
		return "success";
	}

	@JSON(name = "qusers")
	public List<QuserEntryView> getQusers() {
		return qusers;
	}
}
