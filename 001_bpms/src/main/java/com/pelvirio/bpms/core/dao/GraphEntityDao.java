/*
 * Extends GenericJpaDao for GraphEntity and adds a single list query on top of the inherited
 * operations.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.GraphEntity;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface GraphEntityDao extends GenericJpaDao<GraphEntity, Long> {
  
	/**
	 * Filters by the model and a GraphEntity.ViewerType value.
	 */
	List<GraphEntity> findByProcessModelAndViewerType(ProcessModel processModel, GraphEntity.ViewerType viewerType);
}
