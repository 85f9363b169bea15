/*
 * Holds every filter and the sort order for a process instance search, unmarshalled from a
 * "process-instance-criteria" XML document. Plain fields cover the model, states, title, start and
 * end date ranges, and the initiating user and group. Dates and the user id are kept as raw
 * strings and passed through ELUtils each time their getter runs, so expressions are evaluated
 * when read, not when parsed. The data list holds one typed criterion per process data field, and
 * the XML element name picks the concrete class.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.core.el.ELUtils;
import com.pelvirio.bpms.core.model.ProcessInstance;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "process-instance-criteria")
public class ProcessInstanceCriteria {

    /**
     * The constants are bound by name, so the XML must contain ASC or DESC exactly.
     */
    @XmlEnum
    public enum SortDirection { ASC, DESC }

	@XmlElement(name = "process-model-info-id")
	private Long processModelInfoId;

	/**
	 * Read from a "states" wrapper with one "state" child per value. The field starts as an empty
	 * EnumSet, not null, but setStates can replace it with any Set, including null.
	 */
	@XmlElementWrapper(name = "states")
	@XmlElements({
			@XmlElement(name = "state")
	})
	private Set<ProcessInstance.State> states = EnumSet
			.noneOf(ProcessInstance.State.class);

	@XmlElement(name = "title")
	private String title;

	@XmlElement(name = "start-date-from")
	private String startDateFrom;

	@XmlElement(name = "start-date-to")
	private String startDateTo;

	@XmlElement(name = "end-date-from")
	private String endDateFrom;

	@XmlElement(name = "end-date-to")
	private String endDateTo;

	@XmlElement(name = "init-quser-id")
	private String initQuserId;

    @XmlElement(name = "init-qgroup-id")
	private Long initQgroupId;

	/**
	 * Both sort fields stay null when their elements are absent.
	 */
	@XmlElement(name = "sort-property")
    private String sortProperty = null;

    @XmlElement(name = "sort-direction")
    private SortDirection sortDirection = null;

	@XmlElementRefs({
		@XmlElementRef(type = StringCriteria.class),
		@XmlElementRef(type = LongCriteria.class),
		@XmlElementRef(type = CurrencyCriteria.class),
		@XmlElementRef(type = DecimalCriteria.class),
		@XmlElementRef(type = DateCriteria.class),
		@XmlElementRef(type = DatetimeCriteria.class),
		@XmlElementRef(type = DiscussionCriteria.class),
		@XmlElementRef(type = FileCriteria.class),
		@XmlElementRef(type = SingleSelectCriteria.class),
		@XmlElementRef(type = MultipleSelectCriteria.class),
		@XmlElementRef(type = SelectCriteria.class),
		@XmlElementRef(type = QuserCriteria.class),
		@XmlElementRef(type = ListCriteria.class)
		})
	@XmlElementWrapper(name = "data")
	@Valid
	private List<AbstractDataCriteria> dataCriteria = new ArrayList<AbstractDataCriteria>();

	public Long getProcessModelInfoId() {
		return processModelInfoId;
	}

	public void setProcessModelInfoId(Long processModelInfoId) {
		this.processModelInfoId = processModelInfoId;
	}

	public Set<ProcessInstance.State> getStates() {
		return states;
	}

	public void setStates(Set<ProcessInstance.State> states) {
		this.states = states;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Each call evaluates the stored string again, so an expression that depends on the current
	 * time can give different dates on different calls. The getter returns a Date while the setter
	 * takes a String.
	 */
	public Date getStartDateFrom() {
		return ELUtils.evaluateAsDate(startDateFrom);
	}

	public void setStartDateFrom(String startDateFrom) {
		this.startDateFrom = startDateFrom;
	}

	public Date getStartDateTo() {
		return ELUtils.evaluateAsDate(startDateTo);
	}

	public void setStartDateTo(String startDateTo) {
		this.startDateTo = startDateTo;
	}

	public Date getEndDateFrom() {
		return ELUtils.evaluateAsDate(endDateFrom);
	}

	public void setEndDateFrom(String endDateFrom) {
		this.endDateFrom = endDateFrom;
	}

	public Date getEndDateTo() {
		return ELUtils.evaluateAsDate(endDateTo);
	}

	public void setEndDateTo(String endDateTo) {
		this.endDateTo = endDateTo;
	}

	/**
	 * The stored string is evaluated to a Long on each call. The group id, by contrast, is a plain
	 * Long.
	 */
	public Long getInitQuserId() {
		return ELUtils.evaluateAsLong(initQuserId);
	}

    public void setInitQuserId(String initQuserId) {
        this.initQuserId = initQuserId;
    }

    public Long getInitQgroupId() {
        return initQgroupId;
    }

    public void setInitQgroupId(Long initQgroupId) {
        this.initQgroupId = initQgroupId;
    }

	/**
	 * Returns the live list, so changes made through it change this criteria object.
	 */
	public List<AbstractDataCriteria> getDataCriteria() {
		return dataCriteria;
	}

	public void setDataCriteria(List<AbstractDataCriteria> dataCriteria) {
		this.dataCriteria = dataCriteria;
	}

    public String getSortProperty() {
        return sortProperty;
    }

    public void setSortProperty(String sortProperty) {
        this.sortProperty = sortProperty;
    }

    public SortDirection getSortDirection() {
        return sortDirection;
    }

    public void setSortDirection(SortDirection sortDirection) {
        this.sortDirection = sortDirection;
    }
}
