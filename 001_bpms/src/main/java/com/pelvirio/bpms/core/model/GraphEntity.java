/*
 * Stores one viewer's diagram data for a graph element of a process model as free text in detail.
 * The element is whichever of swimlane, node or flow is set, and getGraphicable resolves it. In
 * XML the entity becomes a graph element whose text is the detail string, with no other field
 * mapped.
 */
package com.pelvirio.bpms.core.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "graph")
@XmlAccessorType(XmlAccessType.NONE)
@Entity
@Table(name = "graph_entity")
public class GraphEntity implements Serializable {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne(targetEntity = ProcessModel.class)
	@JoinColumn(name = "process_model_id", referencedColumnName = "id")
	private ProcessModel processModel;

	public static enum ViewerType {
		MODELER
	};

	/**
	 * Stored by ordinal; MODELER is the only value and the default for new rows.
	 */
	@Enumerated
	@Column(name = "viewer_type", nullable = false)
	private ViewerType viewerType = ViewerType.MODELER;

	@ManyToOne
	@JoinColumn(name = "swimlane_id", referencedColumnName = "id")
	private Swimlane swimlane;

	@ManyToOne
	@JoinColumn(name = "node_id", referencedColumnName = "id")
	private Node node;

	/**
	 * Owning side of the graph entity list in Flow.
	 */
	@ManyToOne
	@JoinColumn(name = "flow_id", referencedColumnName = "id")
	private Flow flow;

	@XmlValue
	@Column(name = "detail", nullable = true, length = 1000000)
	public String detail;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public ProcessModel getProcessModel() {
		return processModel;
	}

	public void setProcessModel(ProcessModel processModel) {
		this.processModel = processModel;
	}

	public ViewerType getViewerType() {
		return viewerType;
	}

	public void setViewerType(ViewerType viewerType) {
		this.viewerType = viewerType;
	}

	public Swimlane getSwimlane() {
		return swimlane;
	}

	public void setSwimlane(Swimlane swimlane) {
		this.swimlane = swimlane;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public Flow getFlow() {
		return flow;
	}

	public void setFlow(Flow flow) {
		this.flow = flow;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	/**
	 * Checks in fixed order, so if both swimlane and node are set the swimlane wins; returns null
	 * when none is set.
	 */
	public Graphicable getGraphicable() {
		if (swimlane != null) {
			return swimlane;
		}
		else if (node != null) {
			return node;
		}
		else if (flow != null) {
			return flow;
		}
		else {
			return null;
		}
	}

}
