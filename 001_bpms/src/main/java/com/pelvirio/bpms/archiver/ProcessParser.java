/*
 * Reads and writes whole process models as XML with one JAXB context bound to ProcessModel, and
 * handles event-detail and trigger-action fragments through the same marshaller and unmarshaller.
 * Unmarshalling uses ProcessIdResolver for IDREF links. A listener sets back-references to the
 * owning model or node as each object finishes, and it also builds each node's input and output
 * flow lists. unmarshal then finishes the model: it sets state to false, sorts the data
 * definitions and copies activity-level accessibilities onto the nodes. Every marshal goes through
 * getXmlEventWriter, which wraps a StAX writer in CDataEventWriterAdapter with a fixed list of
 * element names.
 */
package com.pelvirio.bpms.archiver;

import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.Activity;
import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.Flow;
import com.pelvirio.bpms.core.model.FlowCondition;
import com.pelvirio.bpms.core.model.Gateway;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessDataAccessibility;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessTrigger;
import com.pelvirio.bpms.core.model.SelectItem;
import com.pelvirio.bpms.core.model.Swimlane;
import com.pelvirio.bpms.core.model.event.EventDetail;
import com.pelvirio.bpms.core.model.trigger.TriggerActionList;
import com.pelvirio.bpms.core.parser.CDataEventWriterAdapter;
import com.sun.xml.bind.IDResolver;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * プロセス定義をXMLへマーシャルする、またアンマーシャルする
 */
@Component
public class ProcessParser {

	private static final Log log = LogFactory.getLog(ProcessParser.class);

	private Marshaller marshaller;

	private Unmarshaller unmarshaller;

	public ProcessParser() throws ParseException {
		try {
			JAXBContext jc = JAXBContext.newInstance(ProcessModel.class);
			this.marshaller = jc.createMarshaller();
			this.unmarshaller = jc.createUnmarshaller();
			// The resolver is registered under the property name taken from IDResolver, so this
			// one resolver instance serves every unmarshal on this unmarshaller, and its maps are
			// reset at each document start.
			IDResolver idr = new ProcessIdResolver();
			unmarshaller.setProperty(IDResolver.class.getName(), idr);
		} catch (JAXBException e) {
			throw new ParseException(e);
		}
		// afterUnmarshal receives each finished object together with its direct parent, and every
		// branch keys on that pair of types; for example, a Swimlane that is not directly under a
		// ProcessModel gets no model back-reference.
		unmarshaller.setListener(new Unmarshaller.Listener() {
			@Override
			public void beforeUnmarshal(final Object target, final Object parent) {
				if (log.isDebugEnabled()) {
					log.debug("beforeUnmarshal:" + (target != null ? target.getClass() : "null") + ":"
							+ (parent != null ? parent.getClass() : "null"));
				}
			}

			@Override
			public void afterUnmarshal(final Object target, final Object parent) {
				if (log.isDebugEnabled()) {
					log.debug("afterUnmarshal:" + (target != null ? target.getClass() : "null") + ":"
							+ (parent != null ? parent.getClass() : "null"));
				}
				// The swimlane points to the model, and its current graph entity, when present, is
				// linked back to both the swimlane and the model.
				if (target instanceof Swimlane && parent instanceof ProcessModel) {
					Swimlane swimlane = (Swimlane) target;
					swimlane.setProcessModel((ProcessModel) parent);
					if (swimlane.getCurrentGraphEntity() != null) {
						swimlane.getCurrentGraphEntity().setSwimlane(swimlane);
						swimlane.getCurrentGraphEntity().setProcessModel((ProcessModel) parent);
					}
				}
				if (target instanceof Node && parent instanceof ProcessModel) {
					Node node = (Node) target;
					node.setProcessModel((ProcessModel) parent);
					if (node.getCurrentGraphEntity() != null) {
						node.getCurrentGraphEntity().setNode(node);
						node.getCurrentGraphEntity().setProcessModel((ProcessModel) parent);
					}
					// getProcessTriggers must not return null here; each trigger receives the
					// model now and gets its node link when the trigger itself finishes under a
					// Node parent.
					for (ProcessTrigger processTrigger : node.getProcessTriggers()) {
						processTrigger.setProcessModel((ProcessModel) parent);
					}
				}
				// Both end nodes must already be set when the flow finishes, or a
				// NullPointerException follows. For a flow from A to B, the flow is appended to
				// B's input list and to A's output list, and each list is created on first use.
				if (target instanceof Flow && parent instanceof ProcessModel) {
					Flow flow = (Flow) target;
					flow.setProcessModel((ProcessModel) parent);
					Node tnode = flow.getToNode();
					if (tnode.getInputFlows() == null)
						tnode.setInputFlows(new ArrayList<Flow>());
					tnode.getInputFlows().add(flow);
					Node fnode = flow.getFromNode();
					if (fnode.getOutputFlows() == null)
						fnode.setOutputFlows(new ArrayList<Flow>());
					fnode.getOutputFlows().add(flow);
					if (flow.getCurrentGraphEntity() != null) {
						flow.getCurrentGraphEntity().setFlow(flow);
						flow.getCurrentGraphEntity().setProcessModel((ProcessModel) parent);
					}
				}
				// The remaining branches link each child to the Node or ProcessDataDefinition that
				// directly contains it.
				if (target instanceof FlowCondition && parent instanceof Node) {
					FlowCondition flowCondition = (FlowCondition) target;
					flowCondition.setNode((Node) parent);
				}
				if (target instanceof ProcessDataDefinition && parent instanceof ProcessModel) {
					ProcessDataDefinition processDataDef = (ProcessDataDefinition) target;
					processDataDef.setProcessModel((ProcessModel) parent);
				}
				if (target instanceof Activity && parent instanceof Node) {
					Activity activity = (Activity) target;
					activity.setNode((Node) parent);
				}
				if (target instanceof Event && parent instanceof Node) {
					Event event = (Event) target;
					event.setNode((Node) parent);
				}
				if (target instanceof Gateway && parent instanceof Node) {
					Gateway gateway = (Gateway) target;
					gateway.setNode((Node) parent);
				}
				if (target instanceof ProcessDataAccessibility && parent instanceof Node) {
					ProcessDataAccessibility processDataAccessibility = (ProcessDataAccessibility) target;
					processDataAccessibility.setNode((Node) parent);
				}
				if (target instanceof SelectItem && parent instanceof ProcessDataDefinition) {
					SelectItem selectItem = (SelectItem) target;
					selectItem.setProcessDataDefinition((ProcessDataDefinition) parent);
				}
				if (target instanceof ProcessTrigger && parent instanceof Node) {
					ProcessTrigger processTrigger = (ProcessTrigger) target;
					processTrigger.setNode((Node) parent);
				}
			}
		});
	}

	/**
	 * The method lock plus the inner lock on marshaller keep this from overlapping with
	 * marshalEventDetail and marshalActions, which take only the inner lock.
	 */
	public synchronized String marshal(ProcessModel processModel) throws ParseException {
		StringWriter w = new StringWriter();
		try {
			synchronized (marshaller) {
				marshaller.marshal(processModel, getXmlEventWriter(w));
			}
		} catch (JAXBException e) {
			throw new ParseException(e);
		} catch (XMLStreamException e) {
			throw new ParseException(e);
		} catch (FactoryConfigurationError e) {
			// FactoryConfigurationError is an Error raised by the StAX factory, and it is rethrown
			// unchanged instead of being wrapped.
			throw e;
		}
		return w.toString();
	}

	/**
	 * A new XMLOutputFactory and event writer are created for every call, and the marshaller
	 * writes to the returned adapter, not to the raw writer.
	 */
	private XMLEventWriter getXmlEventWriter(Writer w) throws XMLStreamException, FactoryConfigurationError {
		XMLOutputFactory xof = XMLOutputFactory.newInstance();
		XMLEventWriter eventWriter = xof.createXMLEventWriter(w);
		CDataEventWriterAdapter cdataEventWriter = new CDataEventWriterAdapter(eventWriter);
		// The single-argument QNames have no namespace. The two with "event-detail" as their first
		// argument are cron and smtp-content in the namespace URI "event-detail", so elements with
		// those local names but no namespace do not match.
		cdataEventWriter.setCdataElements(new QName[] { new QName("validation"), new QName("allocation-rule"),
				new QName("time-limit-condition"), new QName("time-limit-action"), new QName("note"),
				new QName("graph"), new QName("condition"), new QName("event-detail", "cron"),
				new QName("event-detail", "smtp-content"), new QName("properties"), new QName("graphic-config"),
				new QName("title-description"), new QName("description") });
		return cdataEventWriter;
	}

	public synchronized ProcessModel unmarshal(String s) throws ParseException {
		ProcessModel processModel;
		try {
			synchronized (unmarshaller) {
				// The root element must map to ProcessModel; the lock on unmarshaller serializes
				// this call with the fragment readers.
				processModel = (ProcessModel) unmarshaller.unmarshal(new StringReader(s));
			}
		} catch (JAXBException e) {
			throw new ParseException(e);
		}
		// Data definitions are sorted by their natural ordering, so later code and marshalling see
		// them in that order instead of document order.
		processModel.setState(false);
		Collections.sort(processModel.getProcessDataDefinitions());
		// An activity node takes its activity's accessibility list only when that list is
		// non-empty and the node has none of its own, and each copied entry is then pointed at the
		// node.
		for (Node node : processModel.getNodes()) {
			if (node.getNodeType() == Node.Type.ACTIVITY && node.getActivity().getProcessDataAccessibilities() != null
					&& node.getActivity().getProcessDataAccessibilities().size() != 0)
				if (node.getProcessDataAccessibilities() == null) {
					node.setProcessDataAccessibilities(node.getActivity().getProcessDataAccessibilities());
					for (ProcessDataAccessibility pda : node.getProcessDataAccessibilities()) {
						pda.setNode(node);
					}
				}
		}
		// getters are called here only for their side effects
		for (Swimlane swimlane : processModel.getSwimlanes()) {
			swimlane.getRootAllocationRule();
		}
		for (ProcessDataDefinition pd : processModel.getProcessDataDefinitions()) {
			pd.getValidationRule();
		}
		for (Node node : processModel.getNodes()) {
			for (FlowCondition flowCond : node.getFlowConditions()) {
				flowCond.getConditionRule();
			}
		}
		return processModel;
	}

	/**
	 * event-detail要素を返す
	 */
	public String marshalEventDetail(EventDetail eventDetail) throws ParseException {
		// This method is not synchronized on the instance, so only the lock on marshaller orders
		// it against the other writers; output passes through the same adapter-wrapped writer as
		// whole models.
		StringWriter w = new StringWriter();
		try {
			synchronized (marshaller) {
				marshaller.marshal(eventDetail, getXmlEventWriter(w));
			}
		} catch (JAXBException e) {
			throw new ParseException(e);
		} catch (XMLStreamException e) {
			throw new ParseException(e);
		} catch (FactoryConfigurationError e) {
			throw e;
		}
		return w.toString();
	}

	/**
	 * event-detail要素をパースする
	 */
	public EventDetail unmarshalEventDetail(String s) throws ParseException {
		try {
			synchronized (unmarshaller) {
				// The parsed root must be an EventDetail; the shared unmarshaller still applies
				// the listener and the ID resolver to this fragment.
				return (EventDetail) unmarshaller.unmarshal(new StringReader(s));
			}
		} catch (JAXBException e) {
			throw new ParseException(e);
		}
	}

	/**
	 * Follows the same pattern as unmarshalEventDetail, but the root element must map to
	 * TriggerActionList.
	 */
	public TriggerActionList unmarshalActions(String s) throws ParseException {
		try {
			synchronized (unmarshaller) {
				return (TriggerActionList) unmarshaller.unmarshal(new StringReader(s));
			}
		} catch (JAXBException e) {
			throw new ParseException(e);
		}
	}

	/**
	 * Writes a TriggerActionList through the shared marshaller and the adapter-wrapped writer,
	 * under the marshaller lock only.
	 */
	public String marshalActions(TriggerActionList tal) throws ParseException {
		StringWriter w = new StringWriter();
		try {
			synchronized (marshaller) {
				marshaller.marshal(tal, getXmlEventWriter(w));
			}
		} catch (JAXBException e) {
			throw new ParseException(e);
		} catch (XMLStreamException e) {
			throw new ParseException(e);
		} catch (FactoryConfigurationError e) {
			throw e;
		}
		return w.toString();
	}

}
