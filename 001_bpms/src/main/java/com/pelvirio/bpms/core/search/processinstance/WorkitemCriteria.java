/*
 * Extends process-instance criteria with work-item filters: a set of work-item states, an activity
 * name, and from/to bounds on offer date, end date and time limit. Because access is NONE, only
 * annotated fields are bound to XML. The bounds are kept as the raw strings from the XML, and each
 * getter turns its string into a Date through ELUtils.evaluateAsDate on every call, not once when
 * the value is set.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.core.el.ELUtils;
import com.pelvirio.bpms.core.model.Workitem;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "workitem-criteria")
public class WorkitemCriteria extends ProcessInstanceCriteria {

	/**
	 * Serialized as a "workitem-states" wrapper around repeated "workitem-state" elements. It
	 * starts as an empty EnumSet, so it is never null unless a setter passes null.
	 */
	@XmlElementWrapper(name = "workitem-states")
	@XmlElements(@XmlElement(name = "workitem-state"))
	private Set<Workitem.State> workitemStates = EnumSet.noneOf(Workitem.State.class);
	
	/**
	 * Has no XML annotation, and the class uses XmlAccessType.NONE, so the activity name is never
	 * read from or written to XML.
	 */
	private String activityName = null;
	@XmlElement(name="workitem-offer-date-from")
	private String workitemOfferDateFrom = null;
	@XmlElement(name="workitem-offer-date-to")
	private String workitemOfferDateTo = null;
	@XmlElement(name="workitem-end-date-to")
	private String workitemEndDateTo = null;
	@XmlElement(name="workitem-end-date-from")
	private String workitemEndDateFrom = null;
	@XmlElement(name="workitem-time-limit-from")
	private String workitemTimeLimitFrom = null;
	@XmlElement(name="workitem-time-limit-to")
	private String workitemTimeLimitTo = null;

	public Set<Workitem.State> getWorkitemStates() {
		return workitemStates;
	}
	public void setWorkitemStates(Set<Workitem.State> workitemStates) {
		this.workitemStates = workitemStates;
	}
	public String getActivityName() {
		return activityName;
	}
	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}
	/**
	 * Getter and setter types differ (Date and String). The field keeps the raw text, so the XML
	 * round-trips it unchanged while callers get an evaluated date.
	 */
	public Date getWorkitemOfferDateFrom() {
		return ELUtils.evaluateAsDate(workitemOfferDateFrom);
	}
	public void setWorkitemOfferDateFrom(String workitemOfferDateFrom) {
		this.workitemOfferDateFrom = workitemOfferDateFrom;
	}
	public Date getWorkitemOfferDateTo() {
		return ELUtils.evaluateAsDate(workitemOfferDateTo);
	}
	public void setWorkitemOfferDateTo(String workitemOfferDateTo) {
		this.workitemOfferDateTo = workitemOfferDateTo;
	}
	public Date getWorkitemEndDateTo() {
		return ELUtils.evaluateAsDate(workitemEndDateTo);
	}
	public void setWorkitemEndDateTo(String workitemEndDateTo) {
		this.workitemEndDateTo = workitemEndDateTo;
	}
	public Date getWorkitemEndDateFrom() {
		return ELUtils.evaluateAsDate(workitemEndDateFrom);
	}
	public void setWorkitemEndDateFrom(String workitemEndDateFrom) {
		this.workitemEndDateFrom = workitemEndDateFrom;
	}
	public Date getWorkitemTimeLimitFrom() {
		return ELUtils.evaluateAsDate(workitemTimeLimitFrom);
	}
	public void setWorkitemTimeLimitFrom(String workitemTimeLimitFrom) {
		this.workitemTimeLimitFrom = workitemTimeLimitFrom;
	}
	public Date getWorkitemTimeLimitTo() {
		return ELUtils.evaluateAsDate(workitemTimeLimitTo);
	}
	public void setWorkitemTimeLimitTo(String workitemTimeLimitTo) {
		this.workitemTimeLimitTo = workitemTimeLimitTo;
	}
}
