/*
 * Date criterion bound from the "date" XML element. The value is kept as text and becomes a Date
 * through DateAdapter only when getValue is called; the base createJpql passes that Date to the
 * chosen operator. Each operator appends an exists subquery over InstanceDate, restricted to the
 * definition number and a half-open range [from, to), and binds the three parameters it names. A
 * missing or unparsable value makes every operator here return without adding anything.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.Constants;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.processdata.InstanceDate;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name = "date")
public class DateCriteria extends AbstractDataCriteria {

	private static final Logger log = LoggerFactory
			.getLogger(DateCriteria.class);

	/**
	 * Child element name picks the operator; view selects the inherited no-op.
	 */
	@XmlElementRefs({
			@XmlElementRef(type = EqualsMethod.class),
			@XmlElementRef(type = BeforeEqualsMethod.class),
			@XmlElementRef(type = AfterEqualsMethod.class),
			@XmlElementRef(type = ViewMethod.class) })
	private AbstractConditionMethod<Date> method;

	/** processInstanceCondition(value) */
	@XmlElement(nillable = false)
	private String value;

	@Override
	public AbstractConditionMethod getMethod() {
		return method;
	}

	@Override
	public Date getValue() {
		// A fresh adapter is built per call; a parse failure is logged at warn and turned into
		// null, so the search continues without this condition.
		try {
			return new DateAdapter().unmarshal(value);
		} catch (ParseException e) {
			if (log.isWarnEnabled()) {
				log.warn(e.getMessage(), e);
			}
			return null;
		}
	}

	public void setMethod(AbstractConditionMethod<Date> method) {
		this.method = method;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@XmlRootElement(name = "equals")
	@XmlType(namespace = "date")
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

		    // 指定日の一日分を範囲とする
			Date from = value;
			// Adds 24 hours in milliseconds, e.g. 2020-03-10 00:00 gives to = 2020-03-11 00:00, so
			// the exclusive upper bound keeps every time on the 10th.
			Date to = new Date(from.getTime() + 1000L * 60 * 60 * 24);

			// With valueParamName "value0", the names are "value0from" and "value0to".
			String fromParamName = new StringBuilder(valueParamName).append("from").toString();
			String toParamName = new StringBuilder(valueParamName).append("to").toString();

			// The text starts with " and" and refers to alias i, so it must follow an existing
			// where condition in a query that names the process instance i.
			jpql.append(" and exists(select d.id from InstanceDate d where d.processInstance = i and d.processDataDefinitionNumber = :")
					.append(numberParamName).append(" and d.value >= :")
					.append(fromParamName).append(" and d.value < :")
					.append(toParamName)
					.append(")");

			// All three parameters go into the shared map the caller later binds; the names must
			// match the placeholders above.
			queryParams.put(numberParamName, processDataDefinitionId);
			queryParams.put(fromParamName, from);
			queryParams.put(toParamName, to);
		}
	}

	/**
	 * Matches stored dates up to the end of the given day: value 2020-03-10 gives d.value <
	 * 2020-03-11.
	 */
	@XmlRootElement(name = "before-equals")
	@XmlType(namespace = "date")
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
		    
			// Only the upper bound restricts here; the lower bound is Constants.MIN_DATE.
			Date from = Constants.MIN_DATE;
			// 指定日の終わりまでを含むとする
			Date to = new Date(value.getTime() + 1000L * 60 * 60 * 24);

			String fromParamName = new StringBuilder(valueParamName).append("from").toString();
			String toParamName = new StringBuilder(valueParamName).append("to").toString();

			jpql.append(" and exists(select d.id from InstanceDate d where d.processInstance = i and d.processDataDefinitionNumber = :")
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
	 * Matches stored dates from the given value onward, up to but excluding Constants.MAX_DATE.
	 */
	@XmlRootElement(name = "after-equals")
	@XmlType(namespace = "date")
	public static class AfterEqualsMethod extends AbstractConditionMethod<Date> {

		public AfterEqualsMethod() {
		}

		public void createJpql(StringBuilder jpql,
				Map<String, Object> queryParams, Long processDataDefinitionId,
				String numberParamName, Date value, String valueParamName,
				ProcessModelInfo processModelInfo) {
		    if (value == null) {
                return;
            }
		    
			// 指定日以降のものは含むとする
			Date from = value;
			Date to = Constants.MAX_DATE;

			String fromParamName = new StringBuilder(valueParamName).append("from").toString();
			String toParamName = new StringBuilder(valueParamName).append("to").toString();

			jpql.append(" and exists(select d.id from InstanceDate d where d.processInstance = i and d.processDataDefinitionNumber = :")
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
	 * Tells callers which ProcessDataInstance subclass this criterion searches.
	 */
	@Override
	public Class<? extends ProcessDataInstance> getTargetClass() {
		return InstanceDate.class;
	}
}
