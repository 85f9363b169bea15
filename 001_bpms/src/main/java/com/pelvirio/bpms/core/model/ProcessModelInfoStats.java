package com.pelvirio.bpms.core.model;

/**
 * A count for one process model info in one month, built by the ProcessModelInfoStatsDao queries
 * ("select new ...ProcessModelInfoStats(info.id, info.name, count(...))" grouped by info). Not an
 * entity: like Statistics, it exists only as a query result.
 */
public class ProcessModelInfoStats {

	private Long processModelInfoId;

	private String processModelInfoName;

	private Long count;

	public ProcessModelInfoStats(Long processModelInfoId, String processModelInfoName, Long count) {
		this.processModelInfoId = processModelInfoId;
		this.processModelInfoName = processModelInfoName;
		this.count = count;
	}

	public Long getProcessModelInfoId() {
		return processModelInfoId;
	}

	public String getProcessModelInfoName() {
		return processModelInfoName;
	}

	public Long getCount() {
		return count;
	}

}
