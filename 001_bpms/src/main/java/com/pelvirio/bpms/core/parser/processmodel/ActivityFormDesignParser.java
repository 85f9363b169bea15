/*
 * Converts a list of ActivityFormDesign objects to XML text and back, using
 * ActivityFormDesignWrapper as the root so the whole list is one document. Marshalling writes
 * through a StAX event writer wrapped in CDataEventWriterAdapter, while unmarshalling reads
 * straight from the string. Each JAXB call holds the lock of the marshaller or unmarshaller
 * obtained from the inherited JaxbParser.
 */
package com.pelvirio.bpms.core.parser.processmodel;

import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ActivityFormDesign;
import com.pelvirio.bpms.core.parser.CDataEventWriterAdapter;
import com.pelvirio.bpms.core.parser.JaxbParser;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * FormDesign（ActivityModel内の設定値として保持される）から
 * XMLをインスタンス化するクラスです。
 *
 */
public class ActivityFormDesignParser extends JaxbParser<ActivityFormDesignWrapper> {

	public ActivityFormDesignParser() throws ParseException {
		super();
	}

	@Override
	protected Class[] getBoundClasses() {
		// Only the wrapper is bound, and ActivityFormDesign is reached through its @XmlElementRef
		// field.
		return new Class[] { ActivityFormDesignWrapper.class };
	}


	public String marshalActivityFormDesigns(List<ActivityFormDesign> ary) throws ParseException {
		StringWriter writer = new StringWriter();
		ActivityFormDesignWrapper obj = new ActivityFormDesignWrapper();
		obj.setActivityFormDesigns(ary);
		try {
			// JAXB marshallers are not thread-safe, so callers that receive the same marshaller
			// instance take turns here.
			synchronized (getMarshaller()) {
				getMarshaller().marshal(obj, getXmlEventWriter(writer));
			}
		} catch (JAXBException e) {
			throw new ParseException(e);
		} catch (XMLStreamException e) {
			throw new ParseException(e);
		} catch (FactoryConfigurationError e) {
			throw new ParseException(e);
		}
		return writer.toString();
	}


	public List<ActivityFormDesign> unmarshalActivityFormDesigns(String xml) throws ParseException {
		StringReader reader = new StringReader(xml);
		try {
			synchronized (getUnmarshaller()) {
				ActivityFormDesignWrapper obj = (ActivityFormDesignWrapper) getUnmarshaller().unmarshal(reader);
				// Returns the list held by the freshly unmarshalled wrapper.
				return obj.getActivityFormDesigns();
			}
		} catch (JAXBException e) {
			throw new ParseException(e);
		}
	}

	private XMLEventWriter getXmlEventWriter(Writer writer) throws XMLStreamException, FactoryConfigurationError {
		XMLEventWriter tw = XMLOutputFactory.newInstance().createXMLEventWriter(writer);
		CDataEventWriterAdapter adapter = new CDataEventWriterAdapter(tw);

		// Only the unqualified name detail is handed to setCdataElements, and a namespaced detail
		// element is a different QName.
		adapter.setCdataElements(new QName[]{
				new QName("detail"),
				});
		return adapter;
	}
}
