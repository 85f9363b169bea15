/*
 * Returns a process model as an XML stream. viewXml() checks the bound id and on success stores
 * the stream from the context for getInputStream. An invalid id is logged and produces the "error"
 * result instead of an exception.
 */
package com.pelvirio.bpms.userweb.api.pe;

import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-pe-processModelAction")
@Scope("request")
public class ProcessModelAction extends ActionSupport {

	private static final Log log = LogFactory.getLog(ProcessModelAction.class);

	@Autowired
	private PeQbpmContext peQbpmContext;

	private Long processModelId;

	private InputStream inputStream;

	public void setProcessModelId(Long processModelId) {
		this.processModelId = processModelId;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public String viewXml() throws ParseException {
		// Only null and negative ids are rejected here, so an id of zero is passed through to
		// findProcessModelAsXml.
		if (processModelId == null || processModelId < 0) {
			log.error(new StringBuilder().append("processModelId is invalid. processModelId:").append(processModelId).toString());
			// The result is "error" and inputStream is left null, so the error result must not
			// read the stream.
			return "error";
		}

		inputStream = peQbpmContext.findProcessModelAsXml(processModelId);
		return "success";
	}

}
