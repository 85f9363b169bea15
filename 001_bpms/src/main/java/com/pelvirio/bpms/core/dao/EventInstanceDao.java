/*
 * Extends GenericJpaDao for EventInstance and adds one list query that filters by a Token together
 * with an EventInstance.State value.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.EventInstance;
import com.pelvirio.bpms.core.model.Token;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface EventInstanceDao extends GenericJpaDao<EventInstance, Long> {
	
	List<EventInstance> findByTokenAndState(Token token, EventInstance.State state);
}
