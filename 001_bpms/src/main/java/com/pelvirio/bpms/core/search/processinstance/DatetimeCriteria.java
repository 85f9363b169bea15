/*
 * Datetime criterion bound from the "datetime" XML element. DatetimeAdapter parses the value into
 * a Date during unmarshalling, so getValue returns it as is. Each operator appends an exists
 * subquery over InstanceDatetime that filters on the definition number and a half-open range
 * [from, to), then binds its three parameters into the shared map. Each range is one minute wide
 * at its given end, matching the minute precision the adapter reads. A null value adds no clause.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.Constants;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.processdata.InstanceDatetime;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;

import java.util.Date;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "datetime")
public class DatetimeCriteria extends AbstractDataCriteria {

	/**
	 * Element name picks the operator; view adds nothing to the query.
	 */
	@XmlElementRefs({
			@XmlElementRef(type = EqualsMethod.class),
			@XmlElementRef(type = BeforeEqualsMethod.class),
			@XmlElementRef(type = AfterEqualsMethod.class),
			@XmlElementRef(type = ViewMethod.class) })
	private AbstractConditionMethod<Date> method;

	/** processInstanceCondition(value) */
	@XmlElement(nillable = false)
	@XmlJavaTypeAdapter(DatetimeAdapter.class)
	private Date value;

	@Override
	public AbstractConditionMethod getMethod() {
		return method;
	}

	@Override
	public Date getValue() {
		return value;
	}

	public void setMethod(AbstractConditionMethod<Date> method) {
		this.method = method;
	}

	public void setValue(Date value) {
		this.value = value;
	}

	/**
	 * XmlType namespace "datetime" separates this equals from the same-named types in the date,
	 * decimal and currency criteria.
	 */
	@XmlRootElement(name = "equals")
	@XmlType(namespace = "datetime")
	public static class EqualsMethod extends AbstractConditionMethod<Date> {

		public EqualsMethod() {
		}

		public void createJpql(StringBuilder jpql,
				Map<String, Object> queryParams, Long processDataDefinitionId,
				String numberParamName, Date value, String valueParamName,
				ProcessModelInfo processModelInfo) {
            if (value == null) {
                return;
            }

        	// レコードにある日時の分までであることを前提とする
    		Date from = value;
    		// One minute in milliseconds: value 14:05 gives to = 14:06, so stored times from
    		// 14:05:00 up to 14:05:59.999 match.
    		Date to = new Date(from.getTime() + 1000L * 60);

    		// Derived names such as "value1from" and "value1to" stay unique per criterion index.
    		String fromParamName = new StringBuilder(valueParamName).append("from").toString();
    		String toParamName = new StringBuilder(valueParamName).append("to").toString();

    		// The clause assumes the outer query aliases the process instance as i and already has
    		// a where condition to follow.
    		jpql.append(" and exists(select d.id from InstanceDatetime d where d.processInstance = i and d.processDataDefinitionNumber = :")
    				.append(numberParamName).append(" and d.value >= :")
    				.append(fromParamName).append(" and d.value < :")
    				.append(toParamName)
    				.append(")");

    		// Parameter names here must match the placeholders appended above.
    		queryParams.put(numberParamName, processDataDefinitionId);
    		queryParams.put(fromParamName, from);
    		queryParams.put(toParamName, to);
		}

	}

	/**
	 * Matches stored datetimes up to the end of the given minute: value 14:05 gives d.value <
	 * 14:06.
	 */
	@XmlRootElement(name = "before-equals")
	@XmlType(namespace = "datetime")
	public static class BeforeEqualsMethod extends
			AbstractConditionMethod<Date> {

		public BeforeEqualsMethod() {
		}

		public void createJpql(StringBuilder jpql,
				Map<String, Object> queryParams, Long processDataDefinitionId,
				String numberParamName, Date value, String valueParamName,
				ProcessModelInfo processModelInfo) {
		    if (value == null) {
                return;
            }
		    
			// The lower bound is Constants.MIN_DATE, so only the upper bound narrows the range.
			Date from = Constants.MIN_DATE;
			Date to = new Date(value.getTime() + 1000L * 60 );

			String fromParamName = new StringBuilder(valueParamName).append("from").toString();
			String toParamName = new StringBuilder(valueParamName).append("to").toString();

			jpql.append(" and exists(select d.id from InstanceDatetime d where d.processInstance = i and d.processDataDefinitionNumber = :")
					.append(numberParamName).append(" and d.value >= :")
					.append(fromParamName).append(" and d.value < :")
					.append(toParamName)
					.append(")");

			queryParams.put(numberParamName, processDataDefinitionId);
			queryParams.put(fromParamName, from);
			queryParams.put(toParamName, to);

		}

	}

	/**
	 * Matches stored datetimes from the given value onward, below Constants.MAX_DATE.
	 */
	@XmlRootElement(name = "after-equals")
	@XmlType(namespace = "datetime")
	public static class AfterEqualsMethod extends
			AbstractConditionMethod<Date> {

		public AfterEqualsMethod() {
		}

		public void createJpql(StringBuilder jpql,
				Map<String, Object> queryParams, Long processDataDefinitionId,
				String numberParamName, Date value, String valueParamName,
				ProcessModelInfo processModelInfo) {
		    if (value == null) {
                return;
            }
		    
			// Same half-open form as the other operators, with from inclusive.
			Date from = value;
			Date to = Constants.MAX_DATE;

			String fromParamName = new StringBuilder(valueParamName).append("from").toString();
			String toParamName = new StringBuilder(valueParamName).append("to").toString();

			jpql.append(" and exists(select d.id from InstanceDatetime d where d.processInstance = i and d.processDataDefinitionNumber = :")
					.append(numberParamName).append(" and d.value >= :")
					.append(fromParamName).append(" and d.value < :")
					.append(toParamName)
					.append(")");

			queryParams.put(numberParamName, processDataDefinitionId);
			queryParams.put(fromParamName, from);
			queryParams.put(toParamName, to);
		}

	}

	/**
	 * Names InstanceDatetime as the data class this criterion targets.
	 */
	@Override
	public Class<? extends ProcessDataInstance> getTargetClass() {
		return InstanceDatetime.class;
	}
}
