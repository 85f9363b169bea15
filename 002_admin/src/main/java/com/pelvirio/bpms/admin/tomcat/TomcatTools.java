/*
 * Reads a Tomcat instance's conf/server.xml to learn its ports, then probes that instance over
 * HTTP on localhost. The probes tell whether the server and the userweb application respond. The
 * constructor parses the config once and stores the ports in fields that the probes read, so the
 * probe URL depends on that parse. It also builds the paths of the userweb WAR file and its
 * expanded directory under webapps.
 */
package com.pelvirio.bpms.admin.tomcat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class TomcatTools {
	private String dbUrl = null;
	private String catalinaBase = null;
	private String qbpmsHome = null;
	private String warFile = null;
	private String httpPort = null;
	private String rmiPort = null;
	private String ajpPort = null;

	private static final Logger log = LoggerFactory.getLogger(TomcatTools.class);

	/**
	 * Parse failures are only printed, which leaves the port fields null.
	 */
	public TomcatTools(String catalinaBasePath) {
		this.catalinaBase = catalinaBasePath;

		try {
			parseConfig();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void parseConfig() throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
		String configFileName = catalinaBase + File.separator  + "conf" + File.separator + "server.xml";

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(true);
		// do not resolve external entities
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		// The parse throws if conf/server.xml is missing or is not well-formed XML.
		Document doc = docBuilder.parse(new File(configFileName));

		// XPath を生成
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		
	    // Each evaluate returns the first matching attribute in document order as a string, or an
	    // empty string when nothing matches. For example, two HTTP/1.1 connectors on 8080 and 8443
	    // yield "8080".
	    XPathExpression rmiEx = 
	        xpath.compile("/Server/@port");
	    XPathExpression httpEx = 
	        xpath.compile("//Connector[@protocol='HTTP/1.1']/@port");
	    XPathExpression ajpEx = 
	        xpath.compile("//Connector[@protocol='AJP/1.3']/@port");

	    rmiPort = rmiEx.evaluate(doc);
	    httpPort = httpEx.evaluate(doc).toString();
	    ajpPort = ajpEx.evaluate(doc).toString();
	}
	
	/**
	 * Issues a GET to localhost on the parsed HTTP port and scans the body line by line. It
	 * returns true at the first line containing resultMatch, and false if no line does or the
	 * request fails with an I/O error. The status code is not checked, so only the body text
	 * decides.
	 */
	private boolean checkActive(String path, String resultMatch) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		// Output is sent to discarded buffers while the request runs, so nothing printed during it
		// reaches the console.
		System.setErr(new PrintStream(new ByteArrayOutputStream()));
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		HttpClient client = new HttpClient();
		HttpMethod method = new GetMethod("http://localhost:" + httpPort + path);
		try {
			client.executeMethod(method);
			BufferedReader reader = new BufferedReader(new InputStreamReader(method.getResponseBodyAsStream(), "UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (line.contains(resultMatch))
					return true;
			}
			return false;
		} catch (HttpException e) {
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			// Runs on every exit, including the early return, releasing the connection and
			// restoring the original System.out and System.err.
			method.releaseConnection();
			System.setErr(err);
			System.setOut(out);
		}
	}

	public boolean checkTomcatActive() {
		return checkActive("/ping/index.html", "active");
	}
	public boolean checkAppActive() {
		return checkActive("/userweb/Ping", "active");
	}

	/**
	 * Both paths are derived from catalinaBase alone and do not check whether the file or
	 * directory exists.
	 */
	public String getCurrentWarFilePath() {
		return catalinaBase + File.separator + "webapps" + File.separator + "userweb.war";
	}
	
	public String getCurrentWarExpandedDirectoryPath() {
		return catalinaBase + File.separator + "webapps" + File.separator + "userweb";
	}
}
