/*
 * Maps a directed edge from a source node to a target node of one process model, both to a table
 * and to a JAXB flow element. Its numeric id doubles as the XML ID, so flow conditions can refer
 * to it by that string. The two nodes are written as ID references rather than nested elements. A
 * transient current graph entity travels alongside for the diagram view.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.graph.DirectedGraphEdge;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * With access type NONE only members carrying a JAXB annotation reach XML, so name, the process
 * model and the two lists stay out of it.
 */
@XmlRootElement(name = "flow")
@XmlAccessorType(XmlAccessType.NONE)
@Entity
@Table(name = "Flow")
public class Flow implements Persistable, Graphicable, DirectedGraphEdge,
		Serializable {

	@XmlTransient
	@Id
	@GeneratedValue
	private Long id;

	@Column(length = 1000, nullable = true)
	private String name;

	@XmlTransient
	@ManyToOne(targetEntity = ProcessModel.class)
	@JoinColumn(name = "process_model_id", referencedColumnName = "id", nullable = false)
	private ProcessModel processModel;

	@XmlIDREF
	@XmlElement(name = "from-node-id")
	@ManyToOne(targetEntity = Node.class)
	@JoinColumn(name = "from_node_id", referencedColumnName = "id", nullable = false)
	private Node fromNode;

	@XmlIDREF
	@XmlElement(name = "to-node-id")
	@ManyToOne(targetEntity = Node.class)
	@JoinColumn(name = "to_node_id", referencedColumnName = "id", nullable = false)
	private Node toNode;

	/**
	 * Deleting a flow through the persistence context also removes its conditions and graph
	 * entities; the flow field of each child owns the link.
	 */
	@XmlTransient
	@OneToMany(targetEntity = FlowCondition.class, mappedBy = "flow",
			cascade = CascadeType.REMOVE)
	private List<FlowCondition> flowConditions;

	@XmlTransient
	@OneToMany(targetEntity = GraphEntity.class, mappedBy = "flow",
			cascade = CascadeType.REMOVE)
	private List<GraphEntity> graphEntities;

	@XmlAttribute(name = "id")
	@XmlID
	public String getXmlId() {
		// An unsaved flow has no id, so it yields no XML ID.
		return id != null ? id.toString() : null;
	}

	public void setXmlId(String xmlId) {
		// Needs a decimal string; anything else makes Long.valueOf throw NumberFormatException.
		this.id = Long.valueOf(xmlId);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ProcessModel getProcessModel() {
		return processModel;
	}

	public void setProcessModel(ProcessModel processModel) {
		this.processModel = processModel;
	}

	public Node getFromNode() {
		return fromNode;
	}

	public void setFromNode(Node fromNode) {
		this.fromNode = fromNode;
	}

	public Node getToNode() {
		return toNode;
	}

	public void setToNode(Node toNode) {
		this.toNode = toNode;
	}

	public void persist() {
		// Delegates to whatever context QbpmConfiguration reports as current.
		QbpmConfiguration.getCurrentQbpmContext().persist(this);
	}

	//--- GRAPH RELATED ---//

	@XmlElement(name = "graph")
	@Transient
	private GraphEntity currentGraphEntity = null;

	/**
	 * Not persisted; holds the graph entity chosen for display and is null until set.
	 */
	public GraphEntity getCurrentGraphEntity() {
		return currentGraphEntity;
	}

	public void setCurrentGraphEntity(GraphEntity graphEntity) {
		this.currentGraphEntity = graphEntity;
	}

}
