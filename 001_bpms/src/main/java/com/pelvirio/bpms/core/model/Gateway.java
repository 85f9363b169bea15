/*
 * Attaches a gateway type to one node in its own table, exposing only the id attribute and the
 * type element to XML. The nested GatewayType decides through isMergable which kinds count as
 * mergable.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.core.QbpmConfiguration;

import java.io.Serializable;
import java.util.EnumSet;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@Entity
@XmlAccessorType(XmlAccessType.NONE)
@Table(name = "gateway")
public class Gateway implements Persistable, Serializable {

	@Id
	@GeneratedValue
	@XmlAttribute
	private Long id;

	@OneToOne
	@JoinColumn(name = "node_id", referencedColumnName = "id", nullable = false)
	private Node node;

	@XmlEnum
	public static enum GatewayType {
		// Exclusive Data Based Gateway
		@XmlEnumValue("0")
		EXCLUSIVE_DATA_BASED,

		// Exclusive Event Based Gateway
		@XmlEnumValue("1")
		EXCLUSIVE_EVENT_BASED,

		// Inclusive Gateway
		@XmlEnumValue("2")
		INCLUSIVE,

		// Complex Gateway
		@XmlEnumValue("3")
		COMPLEX,

		// Parallel Gateway
		@XmlEnumValue("4")
		PARALLEL,

		@XmlEnumValue("5")
		JOIN;

		/**
		 * Built after the constants exist, which enum initialisation order ensures.
		 */
		private static final EnumSet<GatewayType> mergableGateways =
				EnumSet.of(INCLUSIVE, COMPLEX, PARALLEL, JOIN);

		/**
		 * Returns true when this gateway type is one of mergable types.
		 * @return true when this is mergable
		 */
		public boolean isMergable() {
			// INCLUSIVE, COMPLEX, PARALLEL and JOIN give true; both exclusive kinds give false.
			return mergableGateways.contains(this);
		}

	};

	@XmlElement
	@Column(name = "gateway_type", nullable = false)
	@Enumerated
	private GatewayType gatewayType;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	/**
	 * These EventType accessors read and write gatewayType.
	 */
	public GatewayType getEventType() {
		return gatewayType;
	}

	public void setEventType(GatewayType eventType) {
		this.gatewayType = eventType;
	}

	public void persist() {
		QbpmConfiguration.getCurrentQbpmContext().persist(this);
	}

}
