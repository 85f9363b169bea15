package com.google.step2.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Stand-in for the step2 library's XmlUtil: only the members this project calls, written from its
 * caller (001_bpms dataspider/DataSpiderEventException).
 */
public class XmlUtil {
	/** Parses the stream into a DOM document, namespace aware. */
	public static Document getDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(in);
	}
}
