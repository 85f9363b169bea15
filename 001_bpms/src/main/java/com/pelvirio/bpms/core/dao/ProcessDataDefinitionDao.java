/*
 * Extends GenericJpaDao for ProcessDataDefinition. Its list queries key on either a process model
 * id or a ProcessModelInfo, with ordering variants and a DataType filter. It adds a single lookup
 * by ProcessModelInfo and number, and two maximum-number queries.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface ProcessDataDefinitionDao extends
		GenericJpaDao<ProcessDataDefinition, Long> {
	
	List<ProcessDataDefinition> findByProcessModelId(Long anId);
	
	List<ProcessDataDefinition> findByProcessModelIdOrderByViewOrder(Long anId);

	/**
	 * 
	 * @param processModelInfo
	 * @return DESC order
	 */
	List<ProcessDataDefinition> findByProcessModelInfoOrderByNumberDesc(ProcessModelInfo processModelInfo);
	
	List<ProcessDataDefinition> findLatestOrderByViewOrder(ProcessModelInfo processModelInfo);
	
	List<ProcessDataDefinition> findByDataType(ProcessDataDefinition.DataType dataType);

	ProcessDataDefinition queryByProcessModelInfoAndNumber(
		ProcessModelInfo processModelInfo, Long number);

	Long queryMaxNumberByProcessModelInfo(ProcessModelInfo processModelInfo);

	/**
	 * Has exactly the same signature as queryMaxNumberByProcessModelInfo, so only the name tells
	 * the two apart; both return boxed Long.
	 */
	Long queryMaxAbsNumberByProcessModelInfo(ProcessModelInfo processModelInfo);

}
