/*
 * Returns a process instance as an XML stream for a given id. The id is bound from the request,
 * and viewXml() checks it before asking the context for the XML. It then stores the stream, which
 * the framework reads through getInputStream.
 */
package com.pelvirio.bpms.userweb.api.pe;

import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-pe-processInstanceTokenViewAction")
@Scope("request")
public class ProcessInstanceTokenViewAction extends ActionSupport {

	/**
	 * This stays null when the request omits the parameter, and viewXml() treats that as invalid.
	 */
	private Long processInstanceId;

	private InputStream inputStream;

	@Autowired
	private PeQbpmContext peQbpmContext;

	public String viewXml() throws ParseException {
		// Null or negative ids are rejected before the lookup. Zero is rejected too.
		if (processInstanceId == null || processInstanceId <= 0) {
			throw new IllegalArgumentException("processInstanceId > 0");
		}

		// Any ParseException from building the XML passes to the caller, and inputStream is then
		// left unset.
		inputStream = peQbpmContext.findProcessInstanceAsXml(processInstanceId);

		return "success";
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

}
