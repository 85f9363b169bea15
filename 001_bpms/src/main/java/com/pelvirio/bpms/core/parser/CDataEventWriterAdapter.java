package com.pelvirio.bpms.core.parser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

/**
 * Passes every event to the wrapped writer, except that text directly inside one of the named
 * elements is written as CDATA. Names match on namespace URI and local part; the prefix does not
 * matter.
 */
public class CDataEventWriterAdapter implements XMLEventWriter {

	private final XMLEventWriter writer;

	private final XMLEventFactory eventFactory = XMLEventFactory.newInstance();

	private Set<QName> cdataElements = new HashSet<QName>();

	/**
	 * True between the start of a named element and the next start or end tag, which is where its
	 * own text comes.
	 */
	private boolean inCdataElement = false;

	public CDataEventWriterAdapter(XMLEventWriter writer) {
		this.writer = writer;
	}

	public void setCdataElements(QName[] cdataElements) {
		this.cdataElements = new HashSet<QName>(Arrays.asList(cdataElements));
	}

	@Override
	public void add(XMLEvent event) throws XMLStreamException {
		if (event.isStartElement()) {
			inCdataElement = cdataElements.contains(event.asStartElement().getName());
		} else if (event.isEndElement()) {
			inCdataElement = false;
		} else if (inCdataElement && event.isCharacters() && !event.asCharacters().isCData()) {
			writeCData(event.asCharacters().getData());
			return;
		}
		writer.add(event);
	}

	/**
	 * A CDATA section cannot hold "]]>", so the text is split after each "]]" that precedes a '>'
	 * and written as consecutive sections; a reader joins them back to the same text.
	 */
	private void writeCData(String data) throws XMLStreamException {
		int start = 0;
		int end;
		while ((end = data.indexOf("]]>", start)) >= 0) {
			writer.add(eventFactory.createCData(data.substring(start, end + 2)));
			start = end + 2;
		}
		writer.add(eventFactory.createCData(data.substring(start)));
	}

	@Override
	public void add(XMLEventReader reader) throws XMLStreamException {
		while (reader.hasNext()) {
			add(reader.nextEvent());
		}
	}

	@Override
	public void flush() throws XMLStreamException {
		writer.flush();
	}

	@Override
	public void close() throws XMLStreamException {
		writer.close();
	}

	@Override
	public String getPrefix(String uri) throws XMLStreamException {
		return writer.getPrefix(uri);
	}

	@Override
	public void setPrefix(String prefix, String uri) throws XMLStreamException {
		writer.setPrefix(prefix, uri);
	}

	@Override
	public void setDefaultNamespace(String uri) throws XMLStreamException {
		writer.setDefaultNamespace(uri);
	}

	@Override
	public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
		writer.setNamespaceContext(context);
	}

	@Override
	public NamespaceContext getNamespaceContext() {
		return writer.getNamespaceContext();
	}
}
