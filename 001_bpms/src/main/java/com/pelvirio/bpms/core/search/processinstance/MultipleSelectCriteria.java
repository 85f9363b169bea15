/*
 * Holds a condition on a multiple-select field, read from a "multiple-select" XML element.
 * Selected is the only method allowed, and the value is a Long. The selected method has an empty
 * body, so the JPQL it produces comes from AbstractConditionMethod.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.core.model.processdata.InstanceMultipleSelect;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "multiple-select")
public class MultipleSelectCriteria extends AbstractDataCriteria {

	@XmlElementRefs({
		@XmlElementRef(type = SelectedMethod.class)
		})
	private AbstractConditionMethod method;

	/**
	 * The element may not be marked nil. If it is missing, the value is null.
	 */
	@XmlElement(nillable = false)
	private Long value;

	@Override
	public Long getValue() {
		return value;
	}

	public void setValue(Long value) {
		this.value = value;
	}

	@Override
	public AbstractConditionMethod getMethod() {
		return method;
	}

	public void setMethod(AbstractConditionMethod method) {
		this.method = method;
	}

	/**
	 * The "multiple-select" namespace keeps this nested type apart from the nested method types of
	 * the other criteria.
	 */
	@XmlAccessorType(XmlAccessType.NONE)
    @XmlRootElement(name = "selected")
	@XmlType(namespace = "multiple-select")
	public static class SelectedMethod extends AbstractConditionMethod<Long> {
	}

	@Override
	public Class<? extends ProcessDataInstance> getTargetClass() {
		return InstanceMultipleSelect.class;
	}
}
