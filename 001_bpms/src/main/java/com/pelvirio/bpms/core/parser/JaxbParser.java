/*
 * Converts objects of type T to and from XML through one JAXBContext built from the classes a
 * subclass lists. The constructor creates a single marshaller and unmarshaller per instance, and
 * every call reuses them. Calls on one instance therefore run one at a time, locked on both the
 * instance and the marshaller or unmarshaller. JAXB failures during a call are wrapped in
 * ParseException.
 */
package com.pelvirio.bpms.core.parser;

import com.pelvirio.bpms.core.exception.ParseException;

import java.io.ByteArrayInputStream;
import java.io.IOError;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public abstract class JaxbParser<T> {

	private Marshaller marshaller;
	protected Marshaller getMarshaller() {
		return marshaller;
	}

	private Unmarshaller unmarshaller;
	protected Unmarshaller getUnmarshaller() {
		return unmarshaller;
	}

	public JaxbParser() {
		JAXBContext context;
		try {
			// This runs inside the superclass constructor, so the subclass's getBoundClasses must
			// not depend on its own fields, which are not yet initialized.
			context = JAXBContext.newInstance(getBoundClasses());
			this.marshaller = context.createMarshaller();
			this.unmarshaller = context.createUnmarshaller();
		} catch (final JAXBException e) {
			// A context that cannot be built fails construction with an unchecked Error rather
			// than a checked exception.
			throw new IOError(e);
		}
	}

	protected abstract Class[] getBoundClasses();

	public synchronized String marshal(final T object) throws ParseException {
		final StringWriter writer = new StringWriter();
		try {
			synchronized (marshaller) {
				marshaller.marshal(object, writer);
			}
		} catch (final JAXBException e) {
			throw new ParseException(e);
		}
		return writer.toString();
	}

	public synchronized T unmarshal(final String xml) throws ParseException {
		final StringReader reader = new StringReader(xml);
		try {
			synchronized (unmarshaller) {
				// The cast is unchecked, so an XML root of another type fails only where the
				// caller uses the result.
				return (T)unmarshaller.unmarshal(reader);
			}
		} catch (final JAXBException e) {
			throw new ParseException(e);
		}
	}

	public synchronized T unmarshal(final byte[] bytes) throws ParseException {
		final ByteArrayInputStream is = new ByteArrayInputStream(bytes);
		try {
			synchronized (unmarshaller) {
				return (T)unmarshaller.unmarshal(is);
			}
		} catch (final JAXBException e) {
			throw new ParseException(e);
		}
	}
}
