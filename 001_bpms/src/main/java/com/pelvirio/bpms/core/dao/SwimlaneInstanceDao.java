/*
 * Declares SwimlaneInstance lookups either by Quser entity or by an allocated user's Long id,
 * filtered to a set of ProcessInstance states.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.SwimlaneInstance;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;
import java.util.Set;

public interface SwimlaneInstanceDao extends GenericJpaDao<SwimlaneInstance, Long> {
	List<SwimlaneInstance> findByQuser(Quser quser);
	List<SwimlaneInstance> findByAllocatedQuserIdAndProcessInstanceStates(Long quserId, Set<ProcessInstance.State> states);
}
