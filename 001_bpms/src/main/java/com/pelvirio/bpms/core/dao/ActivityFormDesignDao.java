/*
 * Extends GenericJpaDao for ActivityFormDesign and adds three queries scoped to a ProcessModel,
 * narrowing from a list to a single design by type.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.ActivityFormDesign;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface ActivityFormDesignDao extends GenericJpaDao<ActivityFormDesign, Long> {

	List<ActivityFormDesign> findByProcessModel(ProcessModel processModel);

	ActivityFormDesign queryByProcessModelAndType(
		ProcessModel processModel, ActivityFormDesign.Type formType);
	
	/**
	 * Unlike the two-argument lookup, this one adds a boxed Long node number between the model and
	 * the type.
	 */
	ActivityFormDesign queryByProcessModelAndNodeNumberAndType(
		ProcessModel processModel, Long aNodeNumber,
		ActivityFormDesign.Type formType);

}
