package com.pelvirio.bpms.core.model.timelimit.action;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Something done to a workitem when its time limit passes. WorkitemTimeoutServiceImpl runs it
 * through the TimerAction bean named by getServiceComponentName.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class Action {

	/**
	 * The name of the TimerAction bean that runs this action; null when no bean runs it, and the
	 * action is then logged and skipped.
	 */
	public abstract String getServiceComponentName();

}
