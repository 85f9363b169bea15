/*
 * Base class for timer-driven handling: each subclass decides how a time-limit Action is applied
 * to one Workitem.
 */
package com.pelvirio.bpms.core.timer;

import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.timelimit.action.Action;

public abstract class TimerAction {

	/**
	 * Workitemへの処理を実行します。
	 *
	 * @param action
	 * @param workitem
	 */
	public abstract void execute(Action action, Workitem workitem);
	
}
