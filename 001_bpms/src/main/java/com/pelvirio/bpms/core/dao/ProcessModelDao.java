/*
 * Extends GenericJpaDao for ProcessModel. It has list queries by a primitive ProcessModelInfo id,
 * three parameterless queries, the latest models for a collection of ProcessModelInfo, and one
 * lookup by Quser id and model id.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.Collection;
import java.util.List;

public interface ProcessModelDao extends GenericJpaDao<ProcessModel, Long> {

	List<ProcessModel> findByProcessModelInfoId(long processModelInfoId);

	List<ProcessModel> findActive();
	
	List<ProcessModel> findLatest();
	
	/**
	 * 条件: CREATING
	 */
	List<ProcessModel> findCreating();


	List<ProcessModel> findLatestByProcessModelInfos(Collection<ProcessModelInfo> processModelInfos);

	ProcessModel queryInvolved(Long quserId, Long processModelId);

}
