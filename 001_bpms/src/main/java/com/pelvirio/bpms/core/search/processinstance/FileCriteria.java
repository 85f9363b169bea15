/*
 * Holds a search condition on a file field, read from a "file" XML element, and builds its JPQL.
 * Only the contains method or the shared view method can be chosen. Contains adds an exists
 * subquery that joins the field's InstanceFile2 row to Qfile rows by processDataInstanceId, and
 * binds two named parameters.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.processdata.InstanceFile2;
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

@XmlRootElement(name = "file")
@XmlAccessorType(XmlAccessType.NONE)
public class FileCriteria extends AbstractDataCriteria {

	@XmlElementRefs({ @XmlElementRef(type = ContainsMethod.class) ,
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
	@XmlType(namespace = "file")
	public static class ContainsMethod extends
			AbstractConditionMethod<String> {

		@Override
		public void createJpql(StringBuilder jpql, Map<String, Object> params,
				Long processDataDefinitionNumber, String numberParamName,
				String value, String valueParamName,
				ProcessModelInfo processModelInfo) {
			// Blank or null text adds no condition and no parameters.
			if (StringUtils.isBlank(value)) {
				return;
			}
			jpql.append(new StringBuilder(" and exists(")
					.append("select f.id from InstanceFile2 f, Qfile q where ")
					.append("f.processInstance = i and ")
					.append("f.processDataDefinitionNumber = :")
					.append(numberParamName).append(" and ")
					.append("f.id = q.processDataInstanceId and ")
					.append("LOWER(q.name) like :").append(valueParamName)
					.append(" and ")
					.append("(f.files like CONCAT(q.id, ' %') or ")
					.append("f.files like CONCAT('% ', CONCAT(q.id, ' %')))")
					.append(")").toString());
			params.put(numberParamName, processDataDefinitionNumber);
			params.put(valueParamName, new StringBuilder("%")
					.append( JpaUtils.encodeLikeExpression(value.toLowerCase()) )
					.append("%").toString());
		}
	}

	@Override
	public Class<? extends ProcessDataInstance> getTargetClass() {
		return InstanceFile2.class;
	}
}
