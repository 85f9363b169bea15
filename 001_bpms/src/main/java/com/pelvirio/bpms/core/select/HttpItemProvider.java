package com.pelvirio.bpms.core.select;

import com.pelvirio.bpms.core.model.DbFile;
import com.pelvirio.bpms.core.model.processdata.HttpSelectDetail;
import com.pelvirio.bpms.core.service.DbFileService;
import com.pelvirio.bpms.core.service.HttpClientFactoryBean;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the choices from the XML at the detail's URL: "file:///select/..." names a file stored
 * through DbFileService (uploaded under "select/..."), any other URL is fetched over HTTP. Each node
 * found by the item XPath is taken as a document of its own, and the value and display XPaths are
 * read from it. The choices are cached by URL and the three XPaths, in that order, a space apart.
 */
@Component
public class HttpItemProvider extends AbstractItemProvider<HttpSelectDetail> {

	private static final Logger log = LoggerFactory.getLogger(HttpItemProvider.class);

	private static final String FILE_URL_PREFIX = "file:///";

	@Autowired
	private ItemCache itemCache;

	@Autowired
	private DbFileService dbFileService;

	@Autowired
	private HttpClient httpClient;

	/**
	 * A source that cannot be read or parsed gives no choices and is tried again on the next call.
	 * The map returned is a copy, so callers may change it without touching the cache.
	 */
	@Override
	public LinkedHashMap<String, Item> findItems(HttpSelectDetail selectDetail, Long processInstanceId) {
		String url = selectDetail.getUrl();
		String key = url + " " + selectDetail.getItemXpath() + " " + selectDetail.getValueXpath() + " "
				+ selectDetail.getDisplayXpath();
		LinkedHashMap<String, Item> items = itemCache.get(key);
		if (items == null) {
			try {
				items = parse(read(url), selectDetail);
			} catch (Exception e) {
				log.warn("cannot read items from " + url, e);
				return new LinkedHashMap<String, Item>();
			}
			itemCache.put(key, items);
		}
		return new LinkedHashMap<String, Item>(items);
	}

	private InputSource read(String url) throws Exception {
		if (url.startsWith(FILE_URL_PREFIX)) {
			String name = url.substring(FILE_URL_PREFIX.length());
			DbFile file = dbFileService.get(name);
			if (file == null) {
				throw new IllegalArgumentException("file not found: " + name);
			}
			return new InputSource(new ByteArrayInputStream(file.getData()));
		}
		String body = httpClient.execute(new HttpGet(url), new HttpClientFactoryBean.Utf8ResponseHandler());
		return new InputSource(new StringReader(body));
	}

	private LinkedHashMap<String, Item> parse(InputSource source, HttpSelectDetail selectDetail) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or load external DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList nodes = (NodeList) xpath.evaluate(selectDetail.getItemXpath(), builder.parse(source), XPathConstants.NODESET);

		LinkedHashMap<String, Item> items = new LinkedHashMap<String, Item>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Document itemDocument = builder.newDocument();
			Node node = itemDocument.importNode(nodes.item(i), true);
			itemDocument.appendChild(node);
			String value = xpath.evaluate(selectDetail.getValueXpath(), itemDocument);
			String display = xpath.evaluate(selectDetail.getDisplayXpath(), itemDocument);
			items.put(value, new Item(value, display));
		}
		return items;
	}
}
