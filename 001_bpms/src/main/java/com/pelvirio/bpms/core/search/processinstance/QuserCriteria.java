/*
 * Matches process instances whose InstanceQuser data value, for a given definition number, holds a
 * given user id. JAXB maps it to a "quser" element whose method is either "equals" or the shared
 * view method.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.processdata.InstanceQuser;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "quser")
public class QuserCriteria extends AbstractDataCriteria {

	@XmlAccessorType(XmlAccessType.NONE)
	@XmlRootElement(name = "equals")
	@XmlType(namespace = "quser")
	public static class EqualsMethod extends AbstractConditionMethod<Long> {

		@Override
		public void createJpql(StringBuilder jpql, Map<String, Object> params,
				Long processDataDefinitionNumber, String numberParamName,
				Long value, String valueParamName,
				ProcessModelInfo processModelInfo) {
			// A null id adds no condition, so the criterion then matches every instance.
			if(value == null) {
				return;
			}
			// Appends a correlated exists subquery on alias i, which the caller's outer query must
			// define. Example: with names "n0" and "v0" it appends " and exists(select q.id from
			// InstanceQuser q where q.processInstance = i and q.processDataDefinitionNumber = :n0
			// and q.quserId = :v0 )".
			jpql.append(
					new StringBuilder(" and exists(select q.id from InstanceQuser q")
					.append(" where q.processInstance = i and q.processDataDefinitionNumber = :")
					.append(numberParamName)
					.append(" and q.quserId = :")
					.append(valueParamName)
					.append(" )"
					).toString());
			params.put(numberParamName, processDataDefinitionNumber);
			params.put(valueParamName, value);
		}
	}

	/**
	 * The method's element name picks the class on unmarshalling: EqualsMethod or ViewMethod.
	 */
	@XmlElementRefs({
		@XmlElementRef(type=EqualsMethod.class)
		, @XmlElementRef(type=ViewMethod.class)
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
		return InstanceQuser.class;
	}
}
