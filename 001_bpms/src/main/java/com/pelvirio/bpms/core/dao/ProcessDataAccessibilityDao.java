/*
 * Extends GenericJpaDao for ProcessDataAccessibility. It has list queries by a single Activity, a
 * Set of Activity entities, a Node, or a ProcessModelInfo paired with a Quser id.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.Activity;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessDataAccessibility;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;
import java.util.Set;

public interface ProcessDataAccessibilityDao extends
		GenericJpaDao<ProcessDataAccessibility, Long> {

	List<ProcessDataAccessibility> findByActivity(Activity activity);
	
	List<ProcessDataAccessibility> findByActivities(Set<Activity> activityOfNoStatus);

	/**
	 * Takes the allocated user as a raw Long id rather than an entity, unlike the other queries
	 * here.
	 */
	List<ProcessDataAccessibility> findByProcessModelInfoAndAllocatedQuserId(ProcessModelInfo processModelInfo, Long allocatedQuserId);
	
	/**
	 * all of PDAs linked to the Node.
	 * 
	 * @param node
	 */
	List<ProcessDataAccessibility> findByNode(Node node);
	
}
