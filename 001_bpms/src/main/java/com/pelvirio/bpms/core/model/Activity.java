/*
 * JPA and JAXB entity holding the settings of one activity node: a time limit, a time-limit action
 * and a header message, each stored as a text column. The time limit is converted to and from XML
 * with the TimeLimitJaxbParser bean on every get and set. The actions are parsed from their text
 * with TimeLimitActionParser. Accessibilities travel only through XML, and startable users are
 * linked rows that are deleted with the activity.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.archiver.TimeLimitActionParser;
import com.pelvirio.bpms.archiver.TimeLimitJaxbParser;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.timelimit.ProcessDataCriteria;
import com.pelvirio.bpms.core.model.timelimit.TimeLimit;
import com.pelvirio.bpms.core.model.timelimit.action.ActionContainer;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;

@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "activity")
public class Activity implements Persistable, Serializable {

	@XmlAttribute
    @Id
    @GeneratedValue
    private Long id;

    /**
     * Each activity belongs to exactly one node; the join column is not nullable.
     */
    @XmlTransient
    @OneToOne(targetEntity = Node.class)
    @JoinColumn(name = "node_id", nullable = false, referencedColumnName = "id")
    private Node node;

    @XmlElement(name = "time-limit-condition")
    @Column(name = "time_limit", length = 1000000)
    private String timeLimit;

    @XmlElement(name = "time-limit-action")
    @Column(name = "time_limit_action", length = 1000000)
    private String timeLimitAction;

    @XmlElement(name = "header-message")
    @Column(name = "header_message", length = 1000000)
    private String headerMessage;
    
    /**
     * Transient, so the list is filled only by XML unmarshalling and is never stored in this
     * table.
     */
    @XmlElementWrapper(name = "accessibilities")
    @XmlElement(name = "accessibility")
    @Transient
    private List<ProcessDataAccessibility> processDataAccessibilities;

    // for Quser List Field
    @XmlTransient
	@OneToMany(targetEntity = StartableQuser.class, mappedBy = "activity", cascade = CascadeType.REMOVE)
	private List<StartableQuser> startableQusers;
	
	// 以下のタイマー設定は、未設定である可能性ありなので、参照時は必ず Null Check すること！
	
    public void resetReferenceId(Map<Long, ProcessDataDefinition> definitionMap) throws ParseException {
    	// Only a process-data criteria is remapped; a missing time limit or any other criteria
    	// type leaves the entity untouched and unsaved.
    	TimeLimit aTimeLimit = getTimeLimit();
    	
    	if(aTimeLimit != null) {
    		if (aTimeLimit.getCriteria() instanceof ProcessDataCriteria) {
    			ProcessDataCriteria criteria = (ProcessDataCriteria) aTimeLimit.getCriteria();
    			// The stored definition id is used as a map key and replaced by the mapped
    			// definition's id. For example, 5 with the mapping 5 -> definition whose id is 42
    			// becomes 42. Every referenced id must be a key of the map.
    			criteria.setProcessDataDefinitionId(definitionMap.get(criteria.getProcessDataDefinitionId()).getId());
    			// getTimeLimit returns a freshly parsed object, so the change reaches the stored
    			// column only by marshalling it back before persisting.
    			setTimeLimit(aTimeLimit);
    			persist();
    		}
    	}
    }
    
	@Override
	public Long getId() {
        return id;
    }
	@Override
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
	 * A null, empty or whitespace-only column returns null. Otherwise the XML is parsed again on
	 * every call, so changes to the returned object are not kept.
	 */
	public TimeLimit getTimeLimit() throws ParseException {
		if (StringUtils.isBlank(timeLimit))
			return null;
		return QbpmConfiguration.getApplicationContext()
				.getBean(TimeLimitJaxbParser.class).unmarshal(timeLimit);
	}

	public void setTimeLimit(TimeLimit timeLimitCondition) throws ParseException {
		if (timeLimitCondition == null)
			this.timeLimit = null;
		else
			this.timeLimit = QbpmConfiguration.getApplicationContext()
				.getBean(TimeLimitJaxbParser.class).marshal(timeLimitCondition);
	}

	public String getTimeLimitAction() {
		return timeLimitAction;
	}
	public void setTimeLimitAction(String timeLimitAction) {
		this.timeLimitAction = timeLimitAction;
	}
    
	public String getHeaderMessage() {
		return headerMessage;
	}
	public void setHeaderMessage(String headerMessage) {
		this.headerMessage = headerMessage;
	}

	public List<ProcessDataAccessibility> getProcessDataAccessibilities() {
		return processDataAccessibilities;
	}

	/**
	 * A blank action gives null; otherwise a new parser reads the text on every call.
	 */
	public ActionContainer getActions() throws ParseException {
		if(timeLimitAction == null || timeLimitAction.trim().length() == 0) {
			return null;
		}
		return new TimeLimitActionParser().unmarshal(timeLimitAction);
    }
	
	/**
	 * Saving goes through the current QbpmContext, which must be available.
	 */
	@Override
	public void persist() {
		QbpmConfiguration.getCurrentQbpmContext().persist(this);
	}
	
}
