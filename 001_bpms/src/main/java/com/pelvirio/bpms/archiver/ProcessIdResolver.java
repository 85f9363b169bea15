/*
 * Resolves JAXB ID and IDREF values in a process document and keeps one map for each target kind:
 * swimlanes, nodes, data definitions and flows. The runtime calls bind for each object that
 * carries an ID and calls resolve for each reference. The lookup runs inside the returned
 * Callable, so it happens only when the runtime invokes it. startDocument clears all four maps, so
 * each document begins with no IDs from an earlier parse.
 */
package com.pelvirio.bpms.archiver;

import com.pelvirio.bpms.core.model.Flow;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.Swimlane;
import com.sun.xml.bind.IDResolver;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.bind.ValidationEventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * IDREF 属性とプロセス要素のID を解決してロードする
 */
public class ProcessIdResolver extends IDResolver {

	static Log log = LogFactory.getLog(ProcessIdResolver.class);

	/**
	 * Separate maps let the same id string name, for example, both a swimlane and a node without
	 * one overwriting the other.
	 */
	Map<String, Swimlane> swimlanes = new HashMap<String, Swimlane>();

	Map<String, Node> nodes = new HashMap<String, Node>();

	Map<String, ProcessDataDefinition> data = new HashMap<String, ProcessDataDefinition>();

	Map<String, Flow> flows = new HashMap<String, Flow>();

	@Override
	public void startDocument(final ValidationEventHandler eventHandler) throws SAXException {
		super.startDocument(eventHandler);
		swimlanes.clear();
		nodes.clear();
		data.clear();
		flows.clear();
	}

	@Override
	public void bind(final String id, final Object obj) {
		// Objects of any other type are not stored, so a reference to them resolves to null.
		if (obj instanceof Swimlane) {
			log.debug("store swimlane<" + id + ">" + obj);
			swimlanes.put(id, (Swimlane) obj);
		} else if (obj instanceof Node) {
			nodes.put(id, (Node) obj);
			log.debug("store node<" + id + ">" + obj);
		} else if (obj instanceof ProcessDataDefinition) {
			data.put(id, (ProcessDataDefinition) obj);
			log.debug("store datadef<" + id + ">" + obj);
		} else if (obj instanceof Flow) {
			flows.put(id, (Flow) obj);
			log.debug("store flow<" + id + ">" + obj);
		}
	}

	@Override
	public Callable resolve(final String id, final Class targetType) {
		return new Callable() {
			public Object call() throws Exception {
				log.debug("resolve <" + targetType + ":" + id + ">");
				// Types are compared with ==, so only these four exact classes match; any other
				// target type, or an id that was never bound, yields null.
				if (targetType == Swimlane.class) {
					log.debug("return <" + swimlanes.get(id) + ">");
					return swimlanes.get(id);
				} else if (targetType == Node.class) {
					return nodes.get(id);
				} else if (targetType == ProcessDataDefinition.class) {
					return data.get(id);
				} else if (targetType == Flow.class) {
					return flows.get(id);
				}
				return null;
			}
		};
	}

}
