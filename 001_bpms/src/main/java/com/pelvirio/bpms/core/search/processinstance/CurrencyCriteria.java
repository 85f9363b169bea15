/*
 * Currency criterion bound from the "currency" XML element. It holds a BigDecimal value and one of
 * three operators chosen by element name: equals, greater-equals or less-equals. It reports
 * InstanceCurrency as the data class it targets. None of its three operator classes overrides
 * createJpql, so each inherits the base version, which writes nothing to the query or the
 * parameter map.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.core.model.processdata.InstanceCurrency;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "currency")
public class CurrencyCriteria extends AbstractDataCriteria {

	/**
	 * JAXB picks the operator class by child element name; no view element is listed here, unlike
	 * the date, datetime and decimal criteria.
	 */
	@XmlElementRefs({
			@XmlElementRef(type = EqualsMethod.class),
			@XmlElementRef(type = GreaterEqualsMethod.class),
			@XmlElementRef(type = LessEqualsMethod.class) })
	private AbstractConditionMethod method;

	/** processInstanceCondition(value) */
	@XmlElement(nillable = false)
	private BigDecimal value;

	@Override
	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
	}

	@Override
	public AbstractConditionMethod getMethod() {
		return method;
	}

	public void setMethod(AbstractConditionMethod method) {
		this.method = method;
	}

	private static long toLong(BigDecimal bd) {
		return bd.multiply(InstanceCurrency.DB_OFFSET).longValue();
	}

	/**
	 * The namespace on XmlType keeps this equals type apart from the same-named equals types of
	 * the other criteria classes.
	 */
	@XmlAccessorType(XmlAccessType.NONE)
	@XmlRootElement(name = "equals")
	@XmlType(namespace = "currency")
	public static class EqualsMethod extends
			AbstractConditionMethod<BigDecimal> {

		public EqualsMethod() {
		}
	}

	@XmlAccessorType(XmlAccessType.NONE)
	@XmlRootElement(name = "greater-equals")
	@XmlType(namespace = "currency")
	public static class GreaterEqualsMethod extends
			AbstractConditionMethod<BigDecimal> {

		public GreaterEqualsMethod() {
		}
	}

	@XmlAccessorType(XmlAccessType.NONE)
	@XmlRootElement(name = "less-equals")
	@XmlType(namespace = "currency")
	public static class LessEqualsMethod extends
			AbstractConditionMethod<BigDecimal> {

		public LessEqualsMethod() {
		}
	}

	@Override
	public Class<? extends ProcessDataInstance> getTargetClass() {
		return InstanceCurrency.class;
	}
}
