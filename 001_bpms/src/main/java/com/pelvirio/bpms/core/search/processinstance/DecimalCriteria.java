/*
 * Decimal criterion bound from the "decimal" XML element. The value stays as text until an
 * operator runs. toBigDecimal then looks up the process data definition for the given model and
 * number through a DAO and parses the text with that definition's DecimalDetail. The equals,
 * greater-equals and less-equals operators each append an exists subquery over InstanceDecimal
 * that compares d.value with the parsed number, binding the definition number and the BigDecimal.
 * A null value adds nothing, and view adds nothing at all.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.processdata.DecimalDetail;
import com.pelvirio.bpms.core.model.processdata.InstanceDecimal;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;

import java.math.BigDecimal;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.ObjectUtils;

@XmlRootElement(name = "decimal")
@XmlAccessorType(XmlAccessType.NONE)
public class DecimalCriteria extends AbstractDataCriteria {

	/**
	 * Element name picks the operator; XmlAccessType.NONE on each operator class means only
	 * annotated members are bound.
	 */
	@XmlElementRefs({
			@XmlElementRef(type = EqualsMethod.class),
			@XmlElementRef(type = GreaterEqualsMethod.class),
			@XmlElementRef(type = LessEqualsMethod.class),
			@XmlElementRef(type = ViewMethod.class) })
	private AbstractConditionMethod method;

	/** processInstanceCondition(value) */
	@XmlElement(nillable = false)
    private String value;

	@XmlAccessorType(XmlAccessType.NONE)
	@XmlRootElement(name = "equals")
	@XmlType(namespace = "decimal")
	public static class EqualsMethod extends AbstractConditionMethod<String> {

		public EqualsMethod() {
		}

		/**
		 * Here indexString and valueString carry the names built by AbstractDataCriteria, e.g.
		 * "number0" and "value0".
		 */
		@Override
		public void createJpql(StringBuilder jpql,
				Map<String, Object> queryParams, Long processDataDefinitionId,
				String indexString, String value, String valueString,
				ProcessModelInfo processModelInfo) {
			if (value == null) {
			    return;
			}
			// Parsing happens per operator call, so each call repeats the DAO lookup.
			BigDecimal bd = toBigDecimal(processModelInfo, processDataDefinitionId, value);

			// The clause follows an existing where condition and refers to the outer query's
			// instance alias i.
			jpql.append(" and exists(select d.id from InstanceDecimal d where d.processInstance = i and d.processDataDefinitionNumber = :")
					.append(indexString)
					.append(" and d.value = :")
					.append(valueString)
					.append(" )");

			// Both parameters go into the shared map under the names used in the placeholders
			// above.
			queryParams.put(indexString, processDataDefinitionId);
			queryParams.put(valueString, bd);
		}

	}

	@XmlAccessorType(XmlAccessType.NONE)
	@XmlRootElement(name = "greater-equals")
	@XmlType(namespace = "decimal")
	public static class GreaterEqualsMethod extends
			AbstractConditionMethod<String> {

		public GreaterEqualsMethod() {
		}

		/**
		 * Same lookup and subquery as equals, with d.value >= the parsed number as the inclusive
		 * lower limit.
		 */
		@Override
		public void createJpql(StringBuilder jpql,
				Map<String, Object> queryParams, Long processDataDefinitionId,
				String indexString, String value, String valueString,
				ProcessModelInfo processModelInfo) {
			if (value == null) {
			    return;
			}
        	BigDecimal bd = toBigDecimal(processModelInfo, processDataDefinitionId, value);

        	jpql.append(" and exists(select d.id from InstanceDecimal d where d.processInstance = i and d.processDataDefinitionNumber = :")
        		.append(indexString)
        		.append(" and d.value >= :")
        		.append(valueString)
        		.append(" )");

        	queryParams.put(indexString, processDataDefinitionId);
        	queryParams.put(valueString, bd);
		}

	}

	@XmlAccessorType(XmlAccessType.NONE)
	@XmlRootElement(name = "less-equals")
	@XmlType(namespace = "decimal")
	public static class LessEqualsMethod extends AbstractConditionMethod<String> {

		public LessEqualsMethod() {
		}

		/**
		 * Inclusive upper limit: stored values equal to the parsed number also match.
		 */
		@Override
		public void createJpql(StringBuilder jpql,
				Map<String, Object> queryParams, Long processDataDefinitionId,
				String indexString, String value, String valueString,
				ProcessModelInfo processModelInfo) {
		    if (value == null) {
                return;
            }
        	BigDecimal bd = toBigDecimal(processModelInfo, processDataDefinitionId, value);

        	jpql.append(" and exists(select d.id from InstanceDecimal d where d.processInstance = i and d.processDataDefinitionNumber = :")
        		.append(indexString)
        		.append(" and d.value <= :")
        		.append(valueString)
        		.append(" )");

        	queryParams.put(indexString, processDataDefinitionId);
        	queryParams.put(valueString, bd);
		}

	}

	/**
	 * Helper shared by the three decimal operators.
	 */
	static BigDecimal toBigDecimal(ProcessModelInfo processModelInfo, Long processDataDefinitionId, String value) {
		// The DAO comes from the application context held by QbpmConfiguration, so that context
		// must be set up before any search runs.
		ProcessDataDefinitionDao processDataDefinitionDao = QbpmConfiguration.getApplicationContext().getBean(ProcessDataDefinitionDao.class);
		ProcessDataDefinition pdd = processDataDefinitionDao.queryByProcessModelInfoAndNumber(processModelInfo, processDataDefinitionId);
		// The returned definition is rechecked: its number must equal the requested one and its
		// type must be DECIMAL, otherwise null is returned instead of a parsed value.
		if (ObjectUtils.equals(pdd.getProcessDataDefinitionNumber(), processDataDefinitionId)
				&& pdd.getDataType() == ProcessDataDefinition.DataType.DECIMAL) {
			// The cast relies on the DECIMAL type check above; parsing follows the definition's
			// DecimalDetail.
			DecimalDetail detail = (DecimalDetail) pdd.getDetail();
			return detail.parse(value) ;
		} else {
			return null;
		}
	}

	@Override
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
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
	 * Names InstanceDecimal as the data class this criterion targets.
	 */
	@Override
	public Class<? extends ProcessDataInstance> getTargetClass() {
		return InstanceDecimal.class;
	}
}
