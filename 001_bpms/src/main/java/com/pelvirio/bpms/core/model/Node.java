/*
 * Models one node of a process graph as a JPA entity that JAXB also binds to XML through field
 * access. Each node belongs to a process model and a swimlane. It carries a type (activity, event
 * or gateway) with one-to-one detail entities, and it connects to other nodes through Flow
 * entities held as input and output lists. During execution, desideTransitions picks which
 * outgoing flows a token follows, using the node's flow conditions. The node number moves between
 * a default of -1, temporary values derived from the id, and non-negative allocated values.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.graph.DirectedGraphNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "Node")
public class Node implements Persistable, Graphicable, DirectedGraphNode, ProcessModelComponent, Serializable {

	/**
	 * XML writes these constants as "0" and "1", while the routing_type column stores the ordinal,
	 * so the order of the constants must not change.
	 */
	@XmlType(name="routing-type")
	@XmlEnum
	public static enum RoutingType {
		@XmlEnumValue("0")
        DATA_ROUTING,
		@XmlEnumValue("1")
        FORM_ROUTING,
    };

	/**
	 * XML writes the constants as digit strings and node_type stores the ordinal, so reordering
	 * the constants would remap stored rows.
	 */
	@XmlType(name="node-type")
	@XmlEnum
    public enum Type {
		@XmlEnumValue("0")
        ACTIVITY,
		@XmlEnumValue("1")
        EVENT,
		@XmlEnumValue("2")
        GATEWAY,
    };

	@XmlTransient
	@Id
	@GeneratedValue
	private Long id;

    /**
     * Exposes the database id as the JAXB identifier that other elements reference through
     * XmlIDREF; it is null before the entity has an id.
     */
    @XmlID
    @XmlAttribute(name="id")
    public String getXmlId() {
        return (id != null) ? id.toString() : null;
    }
    /**
     * Parses the XML id back into the database id; a null or non-numeric string throws
     * NumberFormatException.
     */
    public void setXmlId(String xmlId) {
        this.id = Long.valueOf(xmlId);
    }
    
    
    /**
     * Starts at DEFAULT_NODE_NUMBER (-1). Zero and positive values count as allocated, and
     * setTemporaryNodeNumber produces values of -100 or below for non-negative ids.
     */
    @XmlAttribute(name="number")
	@Column(name="node_number", nullable=false) 
	private Long nodeNumber = DEFAULT_NODE_NUMBER;
	public static final Long DEFAULT_NODE_NUMBER = -1L;
	/**
	 * The offset keeps temporary numbers below the default -1, so the two cannot coincide for a
	 * non-negative id.
	 */
	private static final Long INITIAL_TEMPORARY_NODE_NUMBER = -100L;
	
	@XmlTransient
	@ManyToOne(targetEntity=ProcessModel.class)
	@JoinColumn(name="process_model_id", referencedColumnName="id", nullable=false)
	private ProcessModel processModel;

	/**
	 * XML carries only the swimlane's id, which is resolved against a Swimlane XmlID.
	 */
	@XmlIDREF
	@XmlElement(name = "swimlane-id")
	@ManyToOne(targetEntity=Swimlane.class)
	@JoinColumn(name="swimlane_id", referencedColumnName="id", nullable=false)
	private Swimlane swimlane;


	@Column(length=1000)
	private String name;

	@XmlElement
	@Enumerated
	@Column(name="node_type",nullable=false)
	private Type nodeType;

	@XmlElement
	@Enumerated
	@Column(name="routing_type",nullable=false)
	private RoutingType routingType = RoutingType.DATA_ROUTING;

	@Column(length=8000)
	private String note;

	/**
	 * The three detail links are inverse sides owned by each detail entity's node field, and
	 * removing this node cascades removal to each of them.
	 */
	@OneToOne(targetEntity=Activity.class, mappedBy="node", cascade = {CascadeType.REMOVE})
	private Activity activity;

	@OneToOne(targetEntity=Event.class,mappedBy="node", cascade = {CascadeType.REMOVE})
	private Event event;

	@OneToOne(targetEntity=Gateway.class,mappedBy="node", cascade = {CascadeType.REMOVE})
	private Gateway gateway;


	/**
	 * Inverse side of Flow.toNode, so editing this list alone does not change the stored relation;
	 * the Flow's own field decides it.
	 */
	@XmlTransient
	@OneToMany(targetEntity=Flow.class,mappedBy="toNode")
	private List<Flow> inputFlows = new ArrayList<Flow>();


	public List<Flow> getInputFlows() {
		return inputFlows;
	}

	public void setInputFlows(List<Flow> inputFlows) {
		this.inputFlows = inputFlows;
	}

	@XmlTransient
	@OneToMany(targetEntity=Flow.class,mappedBy="fromNode")
	private List<Flow> outputFlows = new ArrayList<Flow>();

	public List<Flow> getOutputFlows() {
		return outputFlows;
	}

	public void setOutputFlows(List<Flow> outputFlows) {
		this.outputFlows = outputFlows;
	}



	/**
	 * Stays null until it is set or loaded, which is why isSplitable and desideTransitions check
	 * for null.
	 */
	@XmlElementWrapper(name = "flow-conditions")
	@XmlElement(name = "flow-condition")
	@OneToMany(targetEntity=FlowCondition.class,mappedBy="node")
	private List<FlowCondition> flowConditions;

	@XmlElementWrapper(name = "accessibilities")
	@XmlElement(name = "accessibility")
	@OneToMany(targetEntity=ProcessDataAccessibility.class, mappedBy="node", cascade = {CascadeType.REMOVE})
	private List<ProcessDataAccessibility> processDataAccessibilities;

	/**
	 * Stored as an ordinal and defaults to READWRITE.
	 */
	@XmlElement(name = "title-accessibility")
	@Enumerated(EnumType.ORDINAL)
    @Column(name = "title_accessibility")
	private ProcessDataAccessibility.Accessibility titleAccessibility = ProcessDataAccessibility.Accessibility.READWRITE;

	@XmlTransient
	@OneToMany(targetEntity=GraphEntity.class,mappedBy="node", cascade={CascadeType.REMOVE})
	private List<GraphEntity> graphEntities;

	@XmlElementWrapper(name = "event-handler")
	@XmlElement(name = "trigger")
	@OneToMany(targetEntity=ProcessTrigger.class, mappedBy="node", cascade = {CascadeType.REMOVE})
	private List<ProcessTrigger> processTriggers = new ArrayList<ProcessTrigger>();

	public List<ProcessTrigger> getProcessTriggers() {
		return processTriggers;
	}

	public void setProcessTriggers(List<ProcessTrigger> processTriggers) {
		this.processTriggers = processTriggers;
	}


	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getNodeNumber() {
		return nodeNumber;
	}

	public void setNodeNumber(Long nodeNumber) {
		this.nodeNumber = nodeNumber;
	}

	public void resetNodeNumber() {
		nodeNumber = DEFAULT_NODE_NUMBER;
	}

	/**
	 * Zero and positive numbers count as allocated; null, the default -1 and temporary numbers do
	 * not.
	 */
	public boolean isNumberAllocated() {
		if (nodeNumber == null || nodeNumber < 0) {
			return false;
		}
		return true;
	}

	public boolean isNumberDefault() {
		// Compares primitive values, because == on two Long objects would compare references.
		if (nodeNumber == null || nodeNumber.longValue() == DEFAULT_NODE_NUMBER.longValue()) {
			return true;
		}
		return false;
	}

	/**
	 * Needs id to be set, since a null id throws NullPointerException on unboxing. Example: id 5
	 * gives -5 + -100 = -105, which is neither allocated nor default.
	 */
	public Long setTemporaryNodeNumber() {
		nodeNumber = (-1L * id) + INITIAL_TEMPORARY_NODE_NUMBER;
		return nodeNumber;
	}


	public ProcessModel getProcessModel() {
		return processModel;
	}

	public void setProcessModel(ProcessModel processModel) {
		this.processModel = processModel;
	}

	public Swimlane getSwimlane() {
		return swimlane;
	}

	public void setSwimlane(Swimlane swimlane) {
		this.swimlane = swimlane;
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


	public Type getNodeType() {
		return nodeType;
	}

	public void setNodeType(Type nodeType) {
		this.nodeType = nodeType;
	}

	public RoutingType getRoutingType() {
		return routingType;
	}

	public void setRoutingType(RoutingType routingType) {
		this.routingType = routingType;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public List<FlowCondition> getFlowConditions() {
		return flowConditions;
	}

	public void setFlowConditions(List<FlowCondition> flowConditions) {
		this.flowConditions = flowConditions;
	}

	public List<ProcessDataAccessibility> getProcessDataAccessibilities() {
		return processDataAccessibilities;
	}

	public void setProcessDataAccessibilities(List<ProcessDataAccessibility> processDataAccessibilities) {
		this.processDataAccessibilities = processDataAccessibilities;
	}


	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	public Gateway getGateway() {
		return gateway;
	}

	public void setGateway(Gateway gateway) {
		this.gateway = gateway;
	}


	public void setTitleAccessibility(ProcessDataAccessibility.Accessibility titleAccessibility) {
		this.titleAccessibility = titleAccessibility;
	}

	public ProcessDataAccessibility.Accessibility getTitleAccessibility() {
		return titleAccessibility;
	}



	/**
	 * Example output: n[id:5 num:3 Approve]; a missing name prints as null.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder("n[");
		sb.append("id:"+id);
		sb.append(" num:"+nodeNumber);
		sb.append(" "+name);
		sb.append("]");
		return sb.toString();
	}


	/**
	 * Hands this node to the current QbpmContext for persisting, so a context must be current.
	 */
	public void persist() {
		QbpmContext ctx = QbpmConfiguration.getCurrentQbpmContext();
		ctx.persist(this);
	}





    //======================================================================
	// for GraphicModel

	@XmlElement(name = "graph")
	@Transient
	private GraphEntity currentGraphEntity = null;

	/**
	 * The current graph entity is written to XML as the graph element but is JPA-transient, so it
	 * is never stored and is null after loading.
	 */
	public GraphEntity getCurrentGraphEntity() {
		return currentGraphEntity;
	}

	public void setCurrentGraphEntity(GraphEntity graphEntity) {
		this.currentGraphEntity = graphEntity;
	}

	/**
	 * Returns the live input list, not a copy.
	 */
	public Collection<Flow> getInEdges() {
		return getInputFlows();
	}

	public Collection<Node> getInNodes() {
		// The HashSet collapses several flows from the same source into one node and does not keep
		// their order.
		HashSet<Node> set = new HashSet<Node>();
		for (Flow flow: getInputFlows()) {
			set.add(flow.getFromNode());
		}
		return set;
	}

	public Collection<Flow> getOutEdges() {
		return getOutputFlows();
	}

	public Collection<Node> getOutNodes() {
		HashSet<Node> set = new HashSet<Node>();
		for (Flow flow: getOutputFlows()) {
			set.add(flow.getToNode());
		}
		return set;
	}
	
	/**
	 * True only with at least two output flows and at least two OR conditions. A null
	 * flowConditions list counts as having no OR conditions.
	 */
	public boolean isSplitable(){
		
		if(getOutputFlows().size() < 2 || getFlowConditions() == null){
			return false;
		}
		
		int splitCount = 0;
		
		// Example: three output flows whose conditions are OR, OR and XOR give splitCount 2, so
		// the result is true.
		for(FlowCondition c : getFlowConditions()){
			if(c.getSplitType() == FlowCondition.SplitType.OR){
				splitCount++;
			}
		}
		
		if(splitCount >=2){
			return true;
		}
		
		return false;
	}


	/**
	 * Flow can be included in the result of more than one FlowCondition object.
	 * The sequence and condition of the flow is as follows.
	 *             o toNodeA (FlowCondition:sequence=1)
	 * fromNode  --+---------o toNodeB (FlowCondition:sequence=2)

	 * If the conditions for both of the above are true, both nodes are results.
	 */
	public List<Flow> desideTransitions(Token token) {

		List<Flow> flows = new ArrayList<Flow>();
		Flow defaultFlow = null;

		// This is the node's own list, so the sort below reorders it in place.
		List<FlowCondition> conditions = getFlowConditions();

		if (conditions != null && conditions.size() != 0) {
			// FlowCondition's natural ordering fixes the order in which conditions are evaluated.
			Collections.sort(conditions);

			for (FlowCondition cond:conditions) {
				// The default condition is only remembered, never examined, and is used only when
				// no other condition matches.
				if (cond.getDefaultFlow()) {
					// case:Default
					defaultFlow = cond.getFlow();
					continue;
				}

				// A flow already chosen by an earlier condition is not added a second time.
				if (flows.contains(cond.getFlow())) {
					continue;
				}

				if (! cond.examine(token.getProcessInstance())) {
					continue;
				}

				flows.add(cond.getFlow());           // Add result

				// A matching XOR condition ends the scan, while OR matches let later conditions
				// add more flows. Example: sorted [A OR true, B XOR true, C OR true] returns [A,
				// B].
				if(cond.getSplitType() == FlowCondition.SplitType.XOR){
					break;
				}

			}

			if (flows.size() == 0) {
				// Falls back to the default flow alone; with no default condition the list stays
				// empty.
				if (defaultFlow != null) {
					flows.add(defaultFlow);
				}
			}

			return flows;

		} else {
			if (flows.size() != 1) {
				new RuntimeException("有効な出力フローが存在しない");
			}

			// When there are no conditions, every output flow is taken, returned as the node's
			// live list.
			return getOutputFlows();
		}
	}

	/**
	 * True only for an EVENT node whose Event is present and whose event type reports a start
	 * event.
	 */
	public boolean isDeclarativeStartNode() {
		if (nodeType != Node.Type.EVENT ||  event == null) {
			return false;
		}
		return event.getEventType().isStartEvent();
	}

	/**
	 * Makes the same checks as isDeclarativeStartNode but asks for an end event.
	 */
	public boolean isDeclarativeEndNode() {
		if (nodeType != Node.Type.EVENT ||  event == null) {
			return false;
		}
		return event.getEventType().isEndEvent();
	}
	
	/**
	 * After JPA loads a row, a null routing type becomes DATA_ROUTING in the loaded object.
	 */
	@PostLoad
	public void setDefaultValue(){
		if(getRoutingType() == null){
			this.setRoutingType(RoutingType.DATA_ROUTING);
		}
	}
}
