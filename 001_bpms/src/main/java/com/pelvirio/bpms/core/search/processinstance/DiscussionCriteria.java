/*
 * Holds a search condition on a discussion field of a process instance and turns it into a JPQL
 * fragment. It is read from a "discussion" XML element. The method child picks one of the nested
 * condition classes or the shared view method, and the value child holds the search text. Each
 * nested method appends an "and exists(...)" subquery that refers to the outer alias i, so the
 * enclosing query must define the process instance as i. Each method also puts its named
 * parameters into the shared map, so the parameter names passed in must differ between criteria in
 * one query.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.processdata.InstanceDiscussion;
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

@XmlRootElement(name = "discussion")
@XmlAccessorType(XmlAccessType.NONE)
public class DiscussionCriteria extends AbstractDataCriteria {

	/**
	 * The XML child element name ("contains", "empty", "not-empty" or the view element) decides
	 * which subclass is unmarshalled. The raw type leaves the value type unchecked.
	 */
	@XmlElementRefs({ @XmlElementRef(type = ContainsMethod.class),
			@XmlElementRef(type = EmptyMethod.class),
			@XmlElementRef(type = NotEmptyMethod.class),
			@XmlElementRef(type = AbstractDataCriteria.ViewMethod.class) })
	private AbstractConditionMethod method;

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

	@XmlAccessorType(XmlAccessType.NONE)
    @XmlRootElement(name = "contains")
	@XmlType(namespace = "discussion")
	public static class ContainsMethod extends
			AbstractConditionMethod<String> {

		@Override
		public void createJpql(StringBuilder jpql, Map<String, Object> params,
				Long processDataDefinitionNumber, String numberParamName,
				String value, String valueParamName,
				ProcessModelInfo processModelInfo) {
			// Blank or null text adds neither a condition nor a parameter, so this criterion then
			// filters nothing out.
			if (StringUtils.isBlank(value)) {
				return;
			}
			// LOWER on the column and toLowerCase on the value make the match case-insensitive.
			// The subquery is tied to one field by its process data definition number.
			jpql.append(new StringBuilder(" and exists(")
					.append("select d.id from InstanceDiscussion d where ")
					.append("d.processInstance = i and ")
					.append("d.processDataDefinitionNumber = :")
					.append(numberParamName).append(" and ")
					.append("LOWER(d.value) like :").append(valueParamName)
					.append(" )").toString());
			params.put(numberParamName, processDataDefinitionNumber);
			// The lower-cased text goes through JpaUtils.encodeLikeExpression and is wrapped in
			// percent signs. When encoding leaves it unchanged, "Bug" becomes "%bug%" and matches
			// anywhere in the text.
			params.put(valueParamName, new StringBuilder("%")
					.append(JpaUtils.encodeLikeExpression(value.toLowerCase()))
					.append("%").toString());
		}
	}

	@XmlAccessorType(XmlAccessType.NONE)
    @XmlRootElement(name = "empty")
	@XmlType(namespace = "discussion")
	public static class EmptyMethod extends AbstractConditionMethod<String> {

		@Override
		public void createJpql(StringBuilder jpql, Map<String, Object> params,
				Long processDataDefinitionNumber, String numberParamName,
				String value, String valueParamName,
				ProcessModelInfo processModelInfo) {
			// Matches only when a discussion row exists for this field with a null or zero-length
			// value. Instances with no row at all do not match. The value argument is not used, so
			// only the number parameter is bound.
			jpql.append(new StringBuilder(" and exists(")
					.append("select d.id from InstanceDiscussion d where ")
					.append("d.processInstance = i and ")
					.append("d.processDataDefinitionNumber = :")
					.append(numberParamName).append(" and ")
					.append("(d.value is null or LENGTH(d.value)=0)")
					.append(")").toString());
			params.put(numberParamName, processDataDefinitionNumber);
		}

	}

	@XmlAccessorType(XmlAccessType.NONE)
	@XmlRootElement(name = "not-empty")
	@XmlType(namespace = "discussion")
	public static class NotEmptyMethod extends AbstractConditionMethod<String> {

		@Override
		public void createJpql(StringBuilder jpql, Map<String, Object> params,
				Long processDataDefinitionNumber, String numberParamName,
				String value, String valueParamName,
				ProcessModelInfo processModelInfo) {
			// LENGTH of a null value is not greater than zero, so null rows drop out without an
			// explicit null test.
			jpql.append(new StringBuilder(" and exists(")
					.append("select d.id from InstanceDiscussion d where ")
					.append("d.processInstance = i and ")
					.append("d.processDataDefinitionNumber = :")
					.append(numberParamName).append(" and ")
					.append("LENGTH(d.value) > 0")
					.append(")").toString());
			params.put(numberParamName, processDataDefinitionNumber);
		}

	}

	@Override
	public Class<? extends ProcessDataInstance> getTargetClass() {
		return InstanceDiscussion.class;
	}
}
