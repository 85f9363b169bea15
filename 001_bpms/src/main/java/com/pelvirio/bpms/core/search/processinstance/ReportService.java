/*
 * Lists, saves and deletes process instance reports: listing goes to ProcessInstanceReportService,
 * while saving and deleting go straight to the report DAO.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.core.dao.ProcessInstanceReportDao;
import com.pelvirio.bpms.core.model.ProcessInstanceReport;
import com.pelvirio.bpms.core.model.Quser;

import java.util.List;

import javax.annotation.Resource;

public class ReportService {
	@Resource
	private ProcessInstanceReportDao dao;
	@Resource
	private ProcessInstanceReportService processInstanceReportService;
	
	/**
	 * Returns the reports the user may open, by the sharing and authority rules of
	 * ProcessInstanceReportService.
	 */
	public List<ProcessInstanceReport> findAuthorized(Quser quser) {
		return processInstanceReportService.findAuthorized(quser);
	}
	
	/**
	 * A null id marks a new report, which is persisted and returned as the same object; any other
	 * report is merged, and the caller gets back whatever the DAO's merge returns.
	 */
	public ProcessInstanceReport save(ProcessInstanceReport report) {
		if (report.getId() == null) {
			dao.persist(report);
			return report;
		}

		return dao.merge(report);
	}
	
	public void delete(ProcessInstanceReport report) {
		dao.remove(report);
	}
}
