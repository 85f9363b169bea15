/*
 * Extends GenericJpaDao for ProcessTrigger and adds one list query that filters on an
 * AbstractTrigger.TriggerType together with a Node.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.AbstractTrigger;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessTrigger;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface ProcessTriggerDao extends GenericJpaDao<ProcessTrigger, Long> {
	
	List<ProcessTrigger> findByTriggerTypeAndNode(AbstractTrigger.TriggerType triggerType, Node node);
}
