/*
 * Declares two statistics queries returning Statistics lists: ended workitem counts for a process
 * model info id, and task counts for a group filtered by a set of workitem states.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.Statistics;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;
import java.util.Set;

public interface StatisticsDao extends GenericJpaDao<Statistics, Long> {
	List<Statistics> queryListEndedWorkitemCount(Long processModelInfoId);
	List<Statistics> queryListMytasksCountByQgroupId(Long qgroupId, Set<Workitem.State> states);
}
