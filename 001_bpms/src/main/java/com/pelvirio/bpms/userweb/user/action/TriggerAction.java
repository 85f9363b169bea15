/*
 * Edits which notification triggers the user has for normal and for team work items. edit() reads
 * the user's triggers and sorts each trigger type into one of two EnumSets by work item type. The
 * form posts the sets back, and update() builds one trigger per selected type and hands the whole
 * list to the service. The two static lists are the choices offered for each kind.
 */
package com.pelvirio.bpms.userweb.user.action;

import com.pelvirio.bpms.core.model.AbstractTrigger.TriggerType;
import com.pelvirio.bpms.core.model.QuserTrigger;
import com.pelvirio.bpms.core.model.Swimlane;
import com.pelvirio.bpms.core.service.QuserTriggerService;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.struts2.interceptor.validation.SkipValidation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("user-triggerAction")
@Scope("request")
public class TriggerAction extends ActionSupport {

	@Autowired
	private QuserTriggerService quserTriggerService;

	/**
	 * These are EnumSets, so a type that appears twice in stored triggers or in the request is
	 * kept only once.
	 */
	private Set<TriggerType> triggerTypes = EnumSet.noneOf(TriggerType.class);

	private Set<TriggerType> teamTriggerTypes = EnumSet.noneOf(TriggerType.class);

	@SkipValidation
	public String edit() {
		List<QuserTrigger> triggers = quserTriggerService.findQuserTriggers(getQuser());

		for (QuserTrigger trigger : triggers) {
			// Triggers whose work item type is neither NORMAL nor TEAM are skipped here.
			if (trigger.getWorkitemType() == Swimlane.Type.NORMAL) {
				triggerTypes.add(trigger.getTrigger());
			} else if (trigger.getWorkitemType() == Swimlane.Type.TEAM) {
				teamTriggerTypes.add(trigger.getTrigger());
			}
		}
		return INPUT;
	}

	public String update() {
		// Normal triggers are added before team ones. A type chosen in both sets produces two
		// triggers, one for each work item type.
		List<QuserTrigger> triggers = new ArrayList<QuserTrigger>();
		for (TriggerType type : triggerTypes) {
			QuserTrigger trigger = quserTriggerService.createQuserTrigger(getQuser(), type,
					Swimlane.Type.NORMAL);
			triggers.add(trigger);
		}

		for (TriggerType type : teamTriggerTypes) {
			QuserTrigger trigger = quserTriggerService.createQuserTrigger(getQuser(), type,
					Swimlane.Type.TEAM);
			triggers.add(trigger);
		}
		// The service gets the complete selection in one call; an empty selection arrives as an
		// empty list.
		quserTriggerService.updateQuserTriggers(getQuser(), triggers);
		return SUCCESS;
	}

	/**
	 * The choice lists are static and shared by every instance. The two time-limit types appear in
	 * both lists.
	 */
	private static final List<TriggerType> triggerTypeList = new LinkedList<TriggerType>();
	static {
		triggerTypeList.add(TriggerType.OFFER);
		triggerTypeList.add(TriggerType.AUTO_ALLOCATE);
		triggerTypeList.add(TriggerType.TIME_LIMIT_1DAY_BEFORE);
		triggerTypeList.add(TriggerType.TIME_LIMIT_1HOUR_BEFORE);
	}

	public List<TriggerType> getTriggerTypeList() {
		return triggerTypeList;
	}

	public Set<TriggerType> getTriggerTypes() {
		return triggerTypes;
	}

	public void setTriggerTypes(Set<TriggerType> triggerTypes) {
		this.triggerTypes = triggerTypes;
	}

	private static final List<TriggerType> teamTriggerTypeList = new LinkedList<TriggerType>();
	static {
		teamTriggerTypeList.add(TriggerType.ALLOCATE);
		teamTriggerTypeList.add(TriggerType.TIME_LIMIT_1DAY_BEFORE);
		teamTriggerTypeList.add(TriggerType.TIME_LIMIT_1HOUR_BEFORE);
		teamTriggerTypeList.add(TriggerType.END);
	}

	public List<TriggerType> getTeamTriggerTypeList() {
		return teamTriggerTypeList;
	}

	public Set<TriggerType> getTeamTriggerTypes() {
		return teamTriggerTypes;
	}

	public void setTeamTriggerTypes(Set<TriggerType> teamTriggerTypes) {
		this.teamTriggerTypes = teamTriggerTypes;
	}

}
