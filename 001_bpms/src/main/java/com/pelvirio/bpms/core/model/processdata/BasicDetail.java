package com.pelvirio.bpms.core.model.processdata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * The detail shared by every data type: whether a value is required. Data types without further
 * settings (date, datetime, user, file) use it as it is; the other details extend it and compare
 * it through super.equals.
 */
@XmlRootElement(name = "basic-detail", namespace = "process-data-definition-detail")
@XmlAccessorType(XmlAccessType.NONE)
public class BasicDetail implements ProcessDataDefinitionDetail {

	@XmlElement(name = "required", namespace = "process-data-definition-detail")
	private boolean required = false;

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(this.required).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		// Same exact-class rule as the subclasses.
		if (obj.getClass() != this.getClass()) {
			return false;
		}
		return new EqualsBuilder().append(this.required, ((BasicDetail) obj).required).isEquals();
	}

}
