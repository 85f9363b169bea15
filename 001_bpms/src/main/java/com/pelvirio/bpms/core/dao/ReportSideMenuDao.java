/*
 * Declares lookups and removals of ReportSideMenu entities, selected by Quser, by
 * ProcessInstanceReport, or by both.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.ProcessInstanceReport;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.ReportSideMenu;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public abstract interface ReportSideMenuDao extends GenericJpaDao<ReportSideMenu, Long> {
	public abstract List<ReportSideMenu> findByQuser(Quser quser);
	/**
	 * Returns one ReportSideMenu, not a list, for a given Quser and report pair.
	 */
	public abstract ReportSideMenu queryByQuserAndProcessInstanceReport(Quser quser, ProcessInstanceReport processInstanceReport);
	
	/**
	 * These removals return void, so callers get no result back from them.
	 */
	public abstract void removeByQuser(Quser quser);
	public abstract void removeByProcessInstanceReport(ProcessInstanceReport processInstanceReport);
	
}
