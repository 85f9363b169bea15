/*
 * Declares Workitem queries by state, by node and process instance, by allocated group ids or user
 * id with state filters, and by offered, started or team relation. It also declares a total Long
 * count.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface WorkitemDao extends GenericJpaDao<Workitem, Long> {
	Long queryCountAll();
	List<Workitem> findByState(Workitem.State state);
	List<Workitem> findByNodeAndProcessInstance(Node node, ProcessInstance processInstance);
	List<Workitem> findByNodeAndProcessInstanceAndState(Node node, ProcessInstance processInstance, Workitem.State state);
	/**
	 * Group ids and states both arrive as Sets, while the user-id finder below accepts any
	 * Collection of states.
	 */
	List<Workitem> findByAllocatedQgroupIdsAndStates(Set<Long> allocatedQgroupIds, Set<Workitem.State> states);

	List<Workitem> findByProcessInstance(ProcessInstance processInstance);
	List<Workitem> findByAllocatedQuserIdAndStates(Long allocatedQuserId, Collection<Workitem.State> states);
	/**
	 * Offered lookups take a Quser entity, while allocated and team lookups take a raw Long user
	 * id.
	 */
	List<Workitem> findOfferedByOfferedQuser(Quser offeredQuser);
	List<Workitem> findAllocatedAndStartedByQuserId(Long allocatedQuserId);
	List<Workitem> findTeamByQuserId(Long quserId);
}
