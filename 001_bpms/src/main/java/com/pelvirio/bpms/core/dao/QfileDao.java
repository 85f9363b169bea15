/*
 * Extends GenericJpaDao for Qfile. It has list queries by process data instance id,
 * ProcessInstance, or ProcessModelInfo, plus a total count and a length sum, both boxed Long.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Qfile;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface QfileDao extends GenericJpaDao<Qfile, Long> {
    
	List<Qfile> findByProcessDataInstanceId(Long anId);

	List<Qfile> findByProcessInstance(ProcessInstance processInstance);

	List<Qfile> findByProcessModelInfo(ProcessModelInfo processModelInfo);

	Long queryCountAll();

	Long queryLengthSum();

}
