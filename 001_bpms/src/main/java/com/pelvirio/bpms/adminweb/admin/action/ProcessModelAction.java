/*
 * Admin page that fetches the process model infos from AdminQbpmContext's findProcessModelInfos
 * and keeps them for the view.
 */
package com.pelvirio.bpms.adminweb.admin.action;

import com.pelvirio.bpms.core.AdminQbpmContext;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import javax.annotation.Resource;

public class ProcessModelAction extends ActionSupport {

	@Resource
	private AdminQbpmContext adminQbpmContext;

	private List<ProcessModelInfo> processModelInfos;

	public List<ProcessModelInfo> getProcessModelInfos() {
		return processModelInfos;
	}

	public String list() {
		processModelInfos = adminQbpmContext.findProcessModelInfos();
		return SUCCESS;
	}
}
