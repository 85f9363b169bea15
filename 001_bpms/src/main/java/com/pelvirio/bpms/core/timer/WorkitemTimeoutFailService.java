/*
 * TimerAction that fails a workitem whose time limit has passed. It accepts only a
 * FailWorkitemAction and cancels the workitem with the TIMEOUT fail type.
 */
package com.pelvirio.bpms.core.timer;

import com.pelvirio.bpms.core.dao.WorkitemDao;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.timelimit.action.Action;
import com.pelvirio.bpms.core.model.timelimit.action.FailWorkitemAction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkitemTimeoutFailService extends TimerAction {

	private static final Log log = LogFactory.getLog(WorkitemTimeoutFailService.class);

	private WorkitemDao workitemDao;

	public void setWorkitemDao(WorkitemDao workitemDao) {
		this.workitemDao = workitemDao;
	}

	public void execute(Action action, Workitem workitem) {
		// Any other action type, including null, is logged and rejected with a RuntimeException
		// before the workitem is touched.
		if (!(action instanceof FailWorkitemAction)) {
			log.error("このサービスで実行される Action は FailWorkitemAction でなければいけません。" + action);
			throw new RuntimeException("このサービスで実行される Action は FailWorkitemAction でなければいけません。" + action);
		}

		workitem.cancel(Workitem.FailType.TIMEOUT);
	}

}
