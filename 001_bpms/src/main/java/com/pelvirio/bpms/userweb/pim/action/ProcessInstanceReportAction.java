/*
 * Request-scoped action that lists process instance reports and deletes one by id. After a
 * deletion it adds a localized confirmation message.
 */
package com.pelvirio.bpms.userweb.pim.action;

import com.pelvirio.bpms.core.PdvQbpmContext;
import com.pelvirio.bpms.core.model.ProcessInstanceReport;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("pim-processInstanceReportAction")
@Scope("request")
public class ProcessInstanceReportAction extends ActionSupport {

	private static final Logger log = LoggerFactory.getLogger(ProcessInstanceReportAction.class);
	
	@Autowired private PdvQbpmContext pdvQbpmContext;
	
	private List<ProcessInstanceReport> reports;
	
	//form
	private long reportId = -1L;
	
	public String list() {
		// The page reads the fetched reports through getReports.
		reports = pdvQbpmContext.findReports();
		
		return SUCCESS;
	}
	
	public String delete() {
		pdvQbpmContext.deleteReport(reportId);
		
		// The message is added only after deleteReport returns, so an exception there propagates
		// without it.
		addMessage(getText("message.pim.ProcessInstanceReport.delete"));
		
		return SUCCESS;
	}
	
	public List<ProcessInstanceReport> getReports() {
		return reports;
	}
	
	public long getReportId() {
		return reportId;
	}
	
	public void setReportId(long reportId) {
		this.reportId = reportId;
	}
	
}
