/*
 * Extends GenericJpaDao for ProcessModelInfoStats with two statistics queries, each scoped by a
 * boxed Integer year and month. One takes a single ProcessModelInfo id, the other a collection of
 * ids.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.ProcessModelInfoStats;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.Collection;
import java.util.List;

public interface ProcessModelInfoStatsDao extends GenericJpaDao<ProcessModelInfoStats, Long> {
	
	List<ProcessModelInfoStats> queryListEndedWorkitemCount(Long processModelInfoId, Integer targetYear,
			 	Integer targetMonth);

	List<ProcessModelInfoStats> queryListProcessInstanceCount(Collection<Long> processModelInfoIds, Integer targetYear,
			Integer targetMonth);
}
