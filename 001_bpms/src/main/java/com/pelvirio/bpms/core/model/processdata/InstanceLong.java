/*
 * Holds a nullable Long process-data value, formats it for display, parses it from an initial
 * string and tests it against flow-condition rules. evaluate answers the existence operators
 * first, so they work on a null value. Every comparison operator then needs both values and
 * compares them numerically.
 */
package com.pelvirio.bpms.core.model.processdata;

import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.flowcondition.DataRule;
import com.pelvirio.bpms.core.model.formdata.DataLong;

import java.text.DecimalFormat;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Entity
@Table(name="process_data_instance_long")
public class InstanceLong extends ProcessDataInstance<Long, DataLong> {
	private static final Log log = LogFactory.getLog(InstanceLong.class);

	@Column
	private Long value = null;

	public Long getValue() {
		return value;
	}

	public void setValue(Long value) {
		this.value = value;
	}

	/**
	 * DecimalFormat is not thread-safe, so this shared instance is used only inside a block
	 * synchronized on it. The pattern prints plain digits with no grouping and a leading minus;
	 * for example, -1234 gives "-1234".
	 */
	public static final DecimalFormat FORMAT = new DecimalFormat("#0;-#0");

	@Override
	public Object getValueForView() {
		if (value != null) {
			synchronized (FORMAT) {
				return FORMAT.format(value);
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Unparsable input such as "12a" leaves the value null and logs a warning instead of throwing.
	 */
	@Override
	public void setInitValue(String initValue, ProcessInstance processInstance) {
		if (initValue == null) {
			this.value = null;
			return;
		}
		try {
			this.value = new Long(initValue);
		} catch (NumberFormatException e) {
			this.value = null;
			if (log.isWarnEnabled())
				log.warn(e.getMessage(), e);
		}
	}

	@Override
	public boolean evaluate(DataRule dataRule) {
		if (dataRule == null || dataRule.getOperator() == null) {
			return false;
		}

		// EXISTS and NOTEXISTS are answered before the null check below, because they test whether
		// a value is present. All other operators fall through.
		switch (dataRule.getOperator()) {
		case EXISTS:
			if (getValue() != null) {
				return true;
			} else {
				return false;
			}
		case NOTEXISTS:
			if (getValue() == null) {
				return true;
			} else {
				return false;
			}
		}

		if (getValue() == null || dataRule.getValue() == null) {
			return false;
		}
		// If the rule's value yields no Long, the rule is false.
		Long val = dataRule.getValueAsLong();
		if (val == null) {
			return false;
		}

		// The stored value is always on the left of compareTo; for example, MORETHAN with a stored
		// 5 and a rule value of 3 is true.
		switch (dataRule.getOperator()) {
		case EQUAL:
			if (getValue().compareTo(val) == 0) {
				return true;
			} else {
				return false;
			}
		case NOTEQUAL:
			if (getValue().compareTo(val) != 0) {
				return true;
			} else {
				return false;
			}
		case MORETHAN:
			if (getValue().compareTo(val) > 0) {
				return true;
			} else {
				return false;
			}
		case MOREEQUAL:
			if (getValue().compareTo(val) >= 0) {
				return true;
			} else {
				return false;
			}
		case LESSTHAN:
			if (getValue().compareTo(val) < 0) {
				return true;
			} else {
				return false;
			}
		case LESSEQUAL:
			if (getValue().compareTo(val) <= 0) {
				return true;
			} else {
				return false;
			}
		// Operators meant for other data types give false.
		default:
			return false;
		}
	}
		
}
