/*
 * Declares QuserTrigger lookups by user, trigger type and workitem type, plus bulk removal by
 * user. The finders widen from one Quser to a collection of users, then also to a collection of
 * trigger types.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.AbstractTrigger;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.QuserTrigger;
import com.pelvirio.bpms.core.model.Swimlane;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.Collection;
import java.util.List;

public interface QuserTriggerDao extends GenericJpaDao<QuserTrigger, Long> {
	List<QuserTrigger> findByQuser(Quser quser);
	List<QuserTrigger> findByQuserAndTriggerTypeAndWorkitemType(Quser quser, AbstractTrigger.TriggerType triggerType, Swimlane.Type workitemType);
	List<QuserTrigger> findByQusersAndTriggerTypeAndWorkitemType(Collection<Quser> quser, AbstractTrigger.TriggerType triggerType, Swimlane.Type workitemType);
	/**
	 * Only the trigger type becomes a collection here; the workitem type stays a single value in
	 * every finder.
	 */
	List<QuserTrigger> findByQusersAndTriggerTypesAndWorkitemType(Collection<Quser> quser, Collection<AbstractTrigger.TriggerType> triggerType, Swimlane.Type workitemType);

	Integer removeByQuser(Quser quser);
}
