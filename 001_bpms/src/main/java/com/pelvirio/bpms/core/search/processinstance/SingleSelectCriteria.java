/*
 * Criterion on single-select data values, identified by a Long value and mapped to a
 * "single-select" element. Its only method, SelectedMethod, adds no code and inherits all query
 * building from AbstractConditionMethod.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.core.model.processdata.InstanceSingleSelect;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "single-select")
public class SingleSelectCriteria extends AbstractDataCriteria {

	/**
	 * The "single-select" type namespace keeps this "selected" method apart from the select
	 * criterion's method of the same element name.
	 */
	@XmlAccessorType(XmlAccessType.NONE)
	@XmlRootElement(name = "selected")
	@XmlType(namespace = "single-select")
	public static class SelectedMethod extends AbstractConditionMethod<Long> { }

	/**
	 * Only SelectedMethod is listed; unlike the other criteria, no view method is offered here.
	 */
	@XmlElementRefs({
		@XmlElementRef(type=SelectedMethod.class)
	})
	private AbstractConditionMethod method;

	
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

	@Override
	public Class<? extends ProcessDataInstance> getTargetClass() {
		return InstanceSingleSelect.class;
	}
}
