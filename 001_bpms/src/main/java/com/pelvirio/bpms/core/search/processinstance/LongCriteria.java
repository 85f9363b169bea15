/*
 * Holds a condition on a long-number field, read from a "long" XML element with an equals,
 * greater-equals or less-equals method and a Long value. The nested method classes have empty
 * bodies, so their query building is whatever AbstractConditionMethod supplies. The namespace on
 * each nested XmlType keeps these types apart from same-named nested types in the other criteria
 * classes.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.core.model.processdata.InstanceLong;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the discussion and file criteria, no access type is set here, so JAXB's default member
 * access applies.
 */
@XmlRootElement(name = "long")
public class LongCriteria extends AbstractDataCriteria {

	@XmlElementRefs({
		@XmlElementRef(type = EqualsMethod.class)
		,@XmlElementRef(type = GreaterEqualsMethod.class)
		,@XmlElementRef(type = LessEqualsMethod.class)
		})
	private AbstractConditionMethod method;

	/**
	 * The element may not be marked nil. If it is absent, value stays null.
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
	 * Chosen by the "equals" child element. It is typed to Long to match the value field.
	 */
	@XmlAccessorType(XmlAccessType.NONE)
    @XmlRootElement(name = "equals")
	@XmlType(namespace = "long")
	public static class EqualsMethod extends AbstractConditionMethod<Long> {
	}

	@XmlAccessorType(XmlAccessType.NONE)
	@XmlRootElement(name = "greater-equals")
	@XmlType(namespace = "long")
	public static class GreaterEqualsMethod extends AbstractConditionMethod<Long> {
	}

	@XmlAccessorType(XmlAccessType.NONE)
    @XmlRootElement(name = "less-equals")
	@XmlType(namespace = "long")
	public static class LessEqualsMethod extends AbstractConditionMethod<Long> {
	}

	@Override
	public Class<? extends ProcessDataInstance> getTargetClass() {
		return InstanceLong.class;
	}
}
