/*
 * Reads, builds, replaces and seeds a user's trigger records through the DAO. createQuserTrigger
 * only builds an unsaved trigger; updateQuserTriggers and addDefaultTriggers hand triggers to the
 * DAO to persist.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.dao.QuserTriggerDao;
import com.pelvirio.bpms.core.model.AbstractTrigger;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.QuserTrigger;
import com.pelvirio.bpms.core.model.Swimlane;
import com.pelvirio.bpms.core.model.trigger.Mail;
import com.pelvirio.bpms.core.model.trigger.TriggerActionList;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class QuserTriggerService {
	@Autowired
	private QuserTriggerDao quserTriggerDao;

	public List<QuserTrigger> findQuserTriggers(Quser quser) {
		return this.quserTriggerDao.findByQuser(quser);
	}

	/**
	 * Returns a new, unpersisted trigger whose action list starts with a single Mail action.
	 */
	public QuserTrigger createQuserTrigger(Quser quser, AbstractTrigger.TriggerType triggerType,
			Swimlane.Type workitemType) {
		QuserTrigger trigger = new QuserTrigger();
		trigger.setQuser(quser);
		trigger.setTrigger(triggerType);
		trigger.setWorkitemType(workitemType);

		// fill with default
		TriggerActionList actionList = new TriggerActionList();
		actionList.add(new Mail());

		trigger.setActionList(actionList);
		return trigger;
	}

	/**
	 * The removal and the inserts share one transaction, so a failing persist can roll back the
	 * removal too. Each trigger is persisted as given, without checking that it belongs to quser.
	 */
	@Transactional
	public void updateQuserTriggers(Quser quser, List<QuserTrigger> triggers) {
		this.quserTriggerDao.removeByQuser(quser);
		for (QuserTrigger trigger : triggers) {
			this.quserTriggerDao.persist(trigger);
		}
	}

	/**
	 * Seeds three triggers for NORMAL work items, each with the default Mail action: OFFER,
	 * AUTO_ALLOCATE and a time limit one day before.
	 */
	public void addDefaultTriggers(Quser quser) {
		QuserTrigger trigger = createQuserTrigger(quser, AbstractTrigger.TriggerType.OFFER, Swimlane.Type.NORMAL);
		this.quserTriggerDao.persist(trigger);

		trigger = createQuserTrigger(quser, AbstractTrigger.TriggerType.AUTO_ALLOCATE, Swimlane.Type.NORMAL);
		this.quserTriggerDao.persist(trigger);

		trigger = createQuserTrigger(quser, AbstractTrigger.TriggerType.TIME_LIMIT_1DAY_BEFORE, Swimlane.Type.NORMAL);
		this.quserTriggerDao.persist(trigger);
	}
}
