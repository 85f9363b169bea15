/*
 * Converts one ProcessModelInfo to XML text and back through the inherited JAXB marshaller and
 * unmarshaller, locking on each instance it uses. Unlike ActivityFormDesignParser, it writes
 * straight to a StringWriter without a CDATA event writer.
 */
package com.pelvirio.bpms.core.parser.processmodel;

import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.parser.JaxbParser;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBException;

public class ProcessModelInfoParser extends JaxbParser<ProcessModelInfo> {

	public ProcessModelInfoParser() throws ParseException {
		super();
	}

	protected Class[] getBoundClasses() {
		return new Class[] { ProcessModelInfo.class };
	}

	public String marshalProcessModelInfo(ProcessModelInfo obj) throws ParseException {
		StringWriter result = new StringWriter();
		try {
			synchronized (getMarshaller()) {
				getMarshaller().marshal(obj, result);
			}
		} catch (JAXBException e) {
			throw new ParseException(e);
		}
		return result.toString();
	}

	public ProcessModelInfo unmarshalProcessModelInfo(String xml) throws ParseException {
		StringReader reader = new StringReader(xml);
		try {
			synchronized (getUnmarshaller()) {
				// ProcessModelInfo is the only bound class, so the result is cast to it directly,
				// and JAXB errors are rethrown as ParseException.
				return (ProcessModelInfo) getUnmarshaller().unmarshal(reader);
			}
		} catch (JAXBException e) {
			throw new ParseException(e);
		}
	}
}
