/*
 * Writes a ProcessInstance to an XML string with JAXB. Only a marshaller is built, once in the
 * constructor, and it is used under the instance lock.
 */
package com.pelvirio.bpms.archiver;

import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessInstance;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.springframework.stereotype.Component;

/**
 * ProcessInstanceを保存する(アンマーシャル不可)
 */
@Component
public class ProcessInstanceParser {

	private Marshaller marshaller;

	public ProcessInstanceParser() throws ParseException {
		try {
			JAXBContext jc = JAXBContext.newInstance(ProcessInstance.class);
			this.marshaller = jc.createMarshaller();
		} catch (JAXBException e) {
			throw new ParseException(e);
		}
	}

	/**
	 * JAXBException from marshalling is rethrown as ParseException; on success the result is the
	 * text collected in the StringWriter.
	 */
	public synchronized String marshal(ProcessInstance processInstance) throws ParseException {
		StringWriter w = new StringWriter();
		try {
			marshaller.marshal(processInstance, w);
		} catch (JAXBException e) {
			throw new ParseException(e);
		}
		return w.toString();
	}

}
