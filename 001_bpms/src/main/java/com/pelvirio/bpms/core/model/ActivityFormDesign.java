/*
 * Holds one persisted, XML-mapped form layout tied to a process model and a node number, with its
 * markup kept as text in detail. The replace and reset methods edit that markup by plain string or
 * regex substitution, so detail must be set before any of them is called. clone copies every
 * mapped value except the id, and isApplicable reads a flag from the same text. Type tells whether
 * detail holds a custom form or HTML.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.core.parser.processmodel.ProcessModelAdapter;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "activity-form-design")
@Entity
@Table(name = "activity_form_design")
public class ActivityFormDesign implements Serializable {

	@XmlTransient
	@Id
	@GeneratedValue
	private Long id;

	@XmlJavaTypeAdapter(ProcessModelAdapter.class)
	@XmlElement(name = "process-model-id")
	@ManyToOne(targetEntity = ProcessModel.class)
	@JoinColumn(name = "process_model_id", referencedColumnName = "id", nullable = false)
	private ProcessModel processModel;

	@XmlElement(name = "node-number")
	@Column(name = "node_number")
	private Long nodeNumber;

	@XmlElement(name = "detail")
	@Column(name = "detail", length = 1000000)
	private String detail;

	@XmlElement(name = "type")
	@Column
	private Type type = Type.CUSTOM;

	public Long getId() {
		return id;
	}

	public ProcessModel getProcessModel() {
		return processModel;
	}

	public void setProcessModel(ProcessModel processModel) {
		this.processModel = processModel;
	}

	public Long getNodeNumber() {
		return nodeNumber;
	}

	public void setNodeNumber(Long nodeNumber) {
		this.nodeNumber = nodeNumber;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * Replaces dataDefNumber references in the detail of a custom form.
	 * @param oldNumber the number to replace
	 * @param newNumber the number to put in its place
	 */
	public void replaceProcessDataDefinitionNumber(long oldNumber, long newNumber) {
		// Only CUSTOM forms are edited and HTML markup is left as it is. With old 3 and new 7,
		// dataDefNumber="3" becomes dataDefNumber="7", and the closing quote keeps
		// dataDefNumber="31" from matching.
		switch (type) {
		case CUSTOM:
			detail = detail.replace("dataDefNumber=\"" + oldNumber + "\"", "dataDefNumber=\"" + newNumber + "\"");
			break;
		case HTML:
			break;
		}
	}

	/**
	 * Replaces nodeNumber references in the detail.
	 * @param oldNumber the number to replace
	 * @param newNumber the number to put in its place
	 */
	public void replaceNodeNumber(long oldNumber, long newNumber) {
		// Applies to both types. The quotes in the pattern make only whole numbers match, so
		// nodeNumber="12" is untouched when replacing 1.
		detail = detail.replace("nodeNumber=\"" + oldNumber + "\"", "nodeNumber=\"" + newNumber + "\"");
	}

	/**
	 * Removes all custom nodeNumber references and inserts the given ones right after the form tag.
	 * @param nodeNumbers
	 */
	public void resetCustomizedNodeNumberRef(Set<Long> nodeNumbers) {
		// The pattern allows digits and minus signs and needs exactly one space before the slash,
		// so a tag written any other way survives the removal.
		detail = detail.replaceAll("<custom nodeNumber=\"[0-9-]+\" />", "");

		StringBuilder sb = new StringBuilder();
		for (Long num : nodeNumbers) {
			sb.append("<custom nodeNumber=\"" + num.toString() + "\" />");
		}

		// Only the first <form> gets the new tags. For the set {4, 9} the text starts
		// <form><custom nodeNumber="4" /><custom nodeNumber="9" /> in the set's iteration order.
		// Without a <form> tag the old tags are still removed but none are added.
		detail = detail.replaceFirst("<form>", "<form>" + sb.toString());
	}

	@Override
	public ActivityFormDesign clone() {
		// The id is not copied, so the copy has no database identity of its own yet.
		ActivityFormDesign t = new ActivityFormDesign();
		t.setProcessModel(this.processModel);
		t.setDetail(this.detail);
		t.setNodeNumber(this.nodeNumber);
		t.setType(this.type);
		return t;
	}

	public boolean isApplicable() {
		// True only for a CUSTOM form whose text has the exact substring <apply>true</apply>; a
		// null detail gives false.
		if (type == ActivityFormDesign.Type.CUSTOM && detail != null && detail.contains("<apply>true</apply>")) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	@XmlEnum
	public enum Type {
		@XmlEnumValue("0") CUSTOM,
		@XmlEnumValue("1") HTML
	}

}
