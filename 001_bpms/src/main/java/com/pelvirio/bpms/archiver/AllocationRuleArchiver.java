/*
 * Converts a RootAllocationRule tree to an XML string and back with JAXB, rethrowing every
 * JAXBException as ParseException. The constructor builds one marshaller and one unmarshaller from
 * a context bound to RootAllocationRule, and both methods reuse them under the instance lock, so
 * concurrent callers run one at a time.
 */
package com.pelvirio.bpms.archiver;

import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.allocation.RootAllocationRule;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.springframework.stereotype.Component;

/**
 * RootAllocationRule をXMLへマーシャルする、またアンマーシャルする
 */
@Component
public class AllocationRuleArchiver {

	private Marshaller marshaller;

	private Unmarshaller unmarshaller;

	/**
	 * If the JAXB context cannot be built, the error surfaces here at construction, so creating
	 * this component fails before any call is made.
	 */
	public AllocationRuleArchiver() throws ParseException {
		try {
			JAXBContext jc = JAXBContext.newInstance(RootAllocationRule.class);
			this.marshaller = jc.createMarshaller();
			this.unmarshaller = jc.createUnmarshaller();
		} catch (JAXBException e) {
			throw new ParseException(e);
		}
	}

	public synchronized String marshal(RootAllocationRule rootAllocationRule) throws ParseException {
		StringWriter w = new StringWriter();
		try {
			marshaller.marshal(rootAllocationRule, w);
		} catch (JAXBException e) {
			throw new ParseException(e);
		}
		return w.toString();
	}

	/**
	 * The whole string is read through a StringReader; malformed XML comes back as ParseException.
	 */
	public synchronized RootAllocationRule unmarshal(String s) throws ParseException {
		StringReader r = new StringReader(s);
		try {
			RootAllocationRule rootAllocationRule = (RootAllocationRule) unmarshaller.unmarshal(r);
			return rootAllocationRule;
		} catch (JAXBException e) {
			throw new ParseException(e);
		}
	}

}
