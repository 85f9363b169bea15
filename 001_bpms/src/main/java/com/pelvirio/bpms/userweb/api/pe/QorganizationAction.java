/*
 * Returns the organisation data from the context as an XML stream, kept in a field for
 * getInputStream. A JAXBException from building it propagates to the caller.
 */
package com.pelvirio.bpms.userweb.api.pe;

import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.InputStream;

import javax.xml.bind.JAXBException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-pe-qorganizationAction")
@Scope("request")
public class QorganizationAction extends ActionSupport {

	@Autowired
	private PeQbpmContext peQbpmContext;

	private InputStream inputStream;

	public String viewXml() throws JAXBException {
		inputStream = peQbpmContext.findQorganizationAsXml();
		return "success";
	}

	public InputStream getInputStream() {
		return inputStream;
	}


}
