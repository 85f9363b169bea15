/*
 * Records how one node may access one process data definition: not at all, read, write or both.
 * Each row links a node and a definition and stores the level as an ordinal. In XML the node is
 * left out and the definition appears as an id reference. The Accessibility enum answers whether a
 * level can read or write, and getAccessibilityForView turns the level into a localized label.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.archiver.ProcessDataAccessibilityAdapter;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;

import java.io.Serializable;
import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.springframework.context.MessageSource;

@XmlAccessorType(XmlAccessType.FIELD )
@Entity
@Table(name="process_data_accessibility2")
public class ProcessDataAccessibility implements Persistable, Serializable {

	@Id
	@GeneratedValue
	@XmlTransient
	private Long id;

	/**
	 * Owning side of Node.processDataAccessibilities, so this field must be set for the link to be
	 * stored.
	 */
	@ManyToOne
	@JoinColumn(name="node_id", referencedColumnName="id", nullable=false)
	@XmlTransient
	private Node node;

	/**
	 * XML holds only the definition's id, which is matched against a ProcessDataDefinition XmlID.
	 */
	@ManyToOne
	@JoinColumn(name="process_data_definition_id", referencedColumnName="id", nullable=false)
	@XmlElement(name = "process-data-definition-id")
	@XmlIDREF
	private ProcessDataDefinition processDataDefinition;

	/**
	 * Ordinal storage maps NONE to 0, READONLY to 1, WRITEONLY to 2 and READWRITE to 3, so
	 * reordering the constants would remap stored rows.
	 */
	@Column(nullable=false)
	@XmlElement(name = "accessibility-type")
	@Enumerated(EnumType.ORDINAL)
	private Accessibility accessibility;


	/**
	 * Needs a current context, and a null accessibility throws NullPointerException at the switch.
	 */
	public String getAccessibilityForView() {
		MessageSource messageSource = QbpmConfiguration.getCurrentQbpmContext().getApplicationContext();
		Locale locale = QbpmConfiguration.getLocale();

		switch (accessibility) {
		case NONE:
			return messageSource.getMessage("label.Accessibility.NONE", null, locale);
		case READONLY:
			return messageSource.getMessage("label.Accessibility.READONLY", null, locale);
		case WRITEONLY:
			return messageSource.getMessage("label.Accessibility.WRITEONLY", null, locale);
		case READWRITE:
			return messageSource.getMessage("label.Accessibility.READWRITE", null, locale);
		}

		return accessibility.toString();
	}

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

	public ProcessDataDefinition getProcessDataDefinition() {
		return processDataDefinition;
	}

	public void setProcessDataDefinition(ProcessDataDefinition processDataDefinition) {
		this.processDataDefinition = processDataDefinition;
	}

	public Accessibility getAccessibility() {
		return accessibility;
	}

	public void setAccessibility(Accessibility accessibility) {
		this.accessibility = accessibility;
	}


	/**
	 * Hands this entity to the current QbpmContext for persisting, so a context must be current.
	 */
	@Override
	public void persist() {
		QbpmContext ctx = QbpmConfiguration.getCurrentQbpmContext();
		ctx.persist(this);
	}



	/**
	 * JAXB converts the level through the adapter class.
	 */
	@XmlJavaTypeAdapter(ProcessDataAccessibilityAdapter.class)
    public static enum Accessibility {
    	NONE,
    	READONLY {
			@Override
			public boolean isReadable() {
				return true;
			}
    	},
    	WRITEONLY {
			@Override
			public boolean isWritable() {
				return true;
			}
    	},
    	READWRITE {
			@Override
			public boolean isWritable() {
				return true;
			}
    		@Override
			public boolean isReadable() {
				return true;
			}
    	};

		/**
		 * The base methods answer false. READONLY overrides readability, WRITEONLY overrides
		 * writability and READWRITE overrides both, so NONE can do neither.
		 */
		public boolean isWritable () {
			return false;
		}
		public boolean isReadable () {
			return false;
		}
    };


}
