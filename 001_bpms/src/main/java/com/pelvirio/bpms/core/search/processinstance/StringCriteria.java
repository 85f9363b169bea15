/*
 * Criterion on string data values with three matching methods (case-insensitive contains, empty,
 * not empty) plus the shared view method. Each method appends an exists subquery correlated to the
 * outer alias i and binds the definition number under the parameter name the caller supplies.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.processdata.InstanceString;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.jpa.JpaUtils;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;

@XmlRootElement(name = "string")
@XmlAccessorType(XmlAccessType.NONE)
public class StringCriteria extends AbstractDataCriteria {

	@XmlAccessorType(XmlAccessType.NONE)
	@XmlRootElement(name = "contains")
	@XmlType(namespace = "string")
	public static class ContainsMethod extends AbstractConditionMethod<String> {

		@Override
		public void createJpql(StringBuilder jpql, Map<String, Object> params,
				Long processDataDefinitionNumber, String numberParamName,
				String value, String valueParamName, ProcessModelInfo processModelInfo) {
			// A blank keyword adds no condition, so the instance is not filtered.
			if(StringUtils.isBlank(value)) {
				return;
			}
			// Lowercasing both the column (LOWER) and the keyword makes the match
			// case-insensitive. Example: "Foo" binds "%foo%", which matches a stored "xFOOy". The
			// keyword is like-escaped before the outer wildcards are added.
			jpql.append(
					new StringBuilder(" and exists(select s.id from InstanceString s")
					.append(" where s.processInstance = i and s.processDataDefinitionNumber = :")
					.append(numberParamName)
					.append(" and LOWER(s.value) like :")
					.append(valueParamName)
					.append(" )")
					.toString()
			);
			params.put(numberParamName, processDataDefinitionNumber);
			params.put(valueParamName, new StringBuilder("%")
				.append(JpaUtils.encodeLikeExpression(value.toLowerCase()))
				.append("%").toString()
			);
		}
	}
	
	@XmlAccessorType(XmlAccessType.NONE)
	@XmlRootElement(name = "empty")
	@XmlType(namespace = "string")
	public static class EmptyMethod extends AbstractConditionMethod<String> {

		@Override
		public void createJpql(StringBuilder jpql, Map<String, Object> params,
				Long processDataDefinitionNumber, String numberParamName,
				String value, String valueParamName, ProcessModelInfo processModelInfo) {
			// The value is ignored, and null and zero-length strings both count as empty. An
			// instance with no InstanceString row for this definition number does not match,
			// because the exists needs a row.
			jpql.append(
					new StringBuilder(" and exists(select s.id from InstanceString s")
					.append(" where s.processInstance = i and s.processDataDefinitionNumber = :")
					.append(numberParamName)
					.append(" and (s.value is null or LENGTH(s.value)=0))")
					.toString()
			);
			params.put(numberParamName, processDataDefinitionNumber);
		}
	}

	@XmlAccessorType(XmlAccessType.NONE)
	@XmlRootElement(name = "not-empty")
	@XmlType(namespace = "string")
	public static class NotEmptyMethod extends AbstractConditionMethod<String> {

		@Override
		public void createJpql(StringBuilder jpql,
				Map<String, Object> params, Long processDataDefinitionNumber,
				String numberParamName, String value, String valueParamName, ProcessModelInfo processModelInfo) {
			// LENGTH of a null value is null in SQL, which fails "> 0", so null values count as
			// not matching here.
			jpql.append(
					new StringBuilder(" and exists(select s.id from InstanceString s")
					.append(" where s.processInstance = i and s.processDataDefinitionNumber = :")
					.append(numberParamName)
					.append(" and LENGTH(s.value) > 0)")
					.toString()
			);
			params.put(numberParamName, processDataDefinitionNumber);
		}
		
	}
	
	

	/**
	 * The element name selects one of the four method classes when a report is unmarshalled.
	 */
	@XmlElementRefs({
		@XmlElementRef(type=ContainsMethod.class)
		, @XmlElementRef(type=EmptyMethod.class)
		, @XmlElementRef(type=NotEmptyMethod.class)
		, @XmlElementRef(type=AbstractDataCriteria.ViewMethod.class)
	})
	private AbstractConditionMethod method;

	
	/**
	 * Read only by ContainsMethod; the empty and not-empty methods ignore it.
	 */
	@XmlElement
	private String value;

	@Override
	public AbstractConditionMethod getMethod() {
		return method;
	}
	public void setMethod(AbstractConditionMethod method) {
		this.method = method;
	}

	@Override
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public Class<? extends ProcessDataInstance> getTargetClass() {
		return InstanceString.class;
	}
}
