/*
 * Extends GenericJpaDao for ExecutingQuser. It adds list queries by Quser and Workitem, by
 * Workitem alone, or by Quser id, plus bulk removals by ProcessInstance or by Quser id.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.ExecutingQuser;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface ExecutingQuserDao extends GenericJpaDao<ExecutingQuser, Long> {

	List<ExecutingQuser> findByQuserAndWorkitem(Quser quser, Workitem workitem);

	List<ExecutingQuser> findByWorkitem(Workitem workitem);
	
	/**
	 * 
	 * @param processInstance
	 * @return number of removed entities
	 */
	Integer removeByProcessInstance(ProcessInstance processInstance);
	
	/**
	 * Takes a raw Long id rather than a Quser entity, matching the id-based removeByQuserId below.
	 */
	List<ExecutingQuser> findByQuserId(Long id);

	/**
	 * 
	 * @param quserId
	 * @return number of removed entities
	 */
	Integer removeByQuserId(Long quserId);

}
