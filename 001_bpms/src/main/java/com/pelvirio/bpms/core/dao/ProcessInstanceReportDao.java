/*
 * Extends GenericJpaDao for ProcessInstanceReport and adds a removal by Quser id that returns no
 * count.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.ProcessInstanceReport;
import com.pelvirio.bpms.jpa.GenericJpaDao;

public interface ProcessInstanceReportDao extends GenericJpaDao<ProcessInstanceReport, Long> {

	void removeByQuserId(Long id);

}
