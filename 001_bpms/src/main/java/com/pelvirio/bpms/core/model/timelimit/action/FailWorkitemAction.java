package com.pelvirio.bpms.core.model.timelimit.action;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Cancels the workitem as timed out; run by core.timer.WorkitemTimeoutFailService.
 */
@XmlRootElement(name = "fail-workitem", namespace = ActionContainer.NAMESPACE_URI)
@XmlAccessorType(XmlAccessType.NONE)
public class FailWorkitemAction extends Action {

	/**
	 * The bean id under which WorkitemTimeoutFailService is declared.
	 */
	@Override
	public String getServiceComponentName() {
		return "workitemTimeoutFailService";
	}

}
