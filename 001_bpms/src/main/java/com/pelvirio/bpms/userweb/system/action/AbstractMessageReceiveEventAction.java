/*
 * Base for actions that receive message events into a NodeForm model, and it controls which
 * request parameter names Struts may bind to that model.
 */
package com.pelvirio.bpms.userweb.system.action;

import com.opensymphony.xwork2.interceptor.ParameterNameAware;
import com.pelvirio.bpms.core.model.formdata.NodeForm;
import com.pelvirio.bpms.userweb.action.AbstractDataFormAction;

import java.util.regex.Pattern;

public abstract class AbstractMessageReceiveEventAction extends
		AbstractDataFormAction<NodeForm> implements ParameterNameAware {

	private static final long serialVersionUID = Long
			.parseLong("$Rev: 14119 $".split(" ")[1]);

	// request parameters named data[...] are not bound to the model
	private static Pattern parameterDenyPattern = Pattern.compile("^data\\[.*\\]$");

	/**
	 * Struts asks this for each parameter name. A name like data[x] or data[a][b] matches the
	 * whole pattern and is rejected, while data or data[x].y is accepted.
	 */
	public boolean acceptableParameterName(String parameterName) {
		return !parameterDenyPattern.matcher(parameterName).matches();
	}

	@Override
	public NodeForm getModel() {
		return super.getModel();
	}

}
