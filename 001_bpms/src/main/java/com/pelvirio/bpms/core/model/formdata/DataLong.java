/*
 * Holds an integer form value as its raw input text and takes its limits from its validation rule.
 * getValue parses the input on every call, so non-numeric input reads as null, while setValue
 * writes through setInput. setRule reads the rule as an AND of data rules, taking maxValue from
 * LESSEQUAL, minValue from MOREEQUAL and required from EXISTS. Validation first rejects non-blank
 * input that is not a long, then checks min, max and the global number range, and getFormatMessage
 * turns the limits into a localized hint.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.pelvirio.bpms.Constants;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.model.flowcondition.AndRule;
import com.pelvirio.bpms.core.model.flowcondition.DataRule;
import com.pelvirio.bpms.core.model.flowcondition.FlowConditionRule;
import com.pelvirio.bpms.core.model.processdata.InstanceLong;
import com.pelvirio.bpms.core.model.processdata.ValidationRule;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;

@XmlRootElement(name = "form-data")
@XmlAccessorType(XmlAccessType.NONE)
public class DataLong extends FormData<Long> {
	/**
	 * Set only by setRule, from an EXISTS rule.
	 */
	private boolean required = false;
	private Long maxValue = null;
	private Long minValue = null;

	public DataLong() {
		super();
	}

	public DataLong(Long value) {
		super();
		this.setValue(value);
	}

	@Override
	public boolean isRequired() {
		return required;
	}
	
	@Override
	public void setValue(Long value) {
		// Null clears the input; otherwise the decimal string is stored, so 42 is kept as "42".
		if (value != null) {
			this.setInput(value.toString());
		} else {
			this.setInput(null);
		}
	}	

	@Override
	@XmlElement(name = "value")
	public Long getValue() {
		if (this.getInput() != null) {
			try {
				// Text such as "1,000" fails to parse here and reads as no value.
				return new Long(this.getInput());
			} catch (NumberFormatException e) {
				// not a number: treated as no value
			}
		}
		return null;
	}

	@Override
	public Object getValueForView() {
		// long value to String
		if (this.getValue() != null) {
			return InstanceLong.FORMAT.format(this.getValue().longValue());
		}
		return null;
	}

	@Override
	public void setRule(ValidationRule rule) {
		super.setRule(rule);
		// A null rule clears required and both limits.
		if (rule == null) {
			required = false;
			minValue = null;
			maxValue = null;
			return;
		}
		
		// The rule must be an AndRule whose children are all DataRules, or the casts throw
		// ClassCastException.
		AndRule andRule = (AndRule)getRule();
		
		for (FlowConditionRule r : andRule.getRules()) {
			DataRule rule1 = (DataRule) r;
			// If several rules share an operator, the last one in the list sets the value.
			switch (rule1.getOperator()) {
			case LESSEQUAL:
				maxValue = rule1.getValueAsLong();
				break;
			case MOREEQUAL:
				minValue = rule1.getValueAsLong();
				break;
			case EXISTS:
				required = true;
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected ValidationErrorEntry validateBeforeCheckingRequired() {
		if (!StringUtils.isBlank(this.getInput())) {
			try {
				Long.parseLong(this.getInput());
			} catch (NumberFormatException e) {
				return new ValidationErrorEntry("validation.numberonly");
			}
		}
		return null;
	}

	@Override
	protected ValidationErrorEntry validateExceptRequired() {
		// value is compared without a null check, so this must only run on input that parses as a
		// long.
		final Long value = this.getValue();
		
		// minValue before maxValue 
		if (minValue != null && value.compareTo(minValue) < 0) {
			return new ValidationErrorEntry("validation.moreequal", minValue.toString());
		}
		if (maxValue != null && value.compareTo(maxValue) > 0) {
			return new ValidationErrorEntry("validation.lessequal", maxValue.toString());
		}
		
		// Values inside the configured bounds pass; values outside them get the limit error with
		// both bounds as long values.
		if (value.compareTo(Constants.MAX_NUMBER.longValueExact()) <= 0
				&& value.compareTo(Constants.MIN_NUMBER.longValueExact()) >= 0) {
			return null;
		}
		
		return new ValidationErrorEntry("validation.limit.number",
				Long.toString(Constants.MIN_NUMBER.longValueExact()), Long.toString(Constants.MAX_NUMBER.longValueExact()));
	}
	
	@Override
	public String getFormatMessage() {
		ApplicationContext applicationContext = QbpmConfiguration.getApplicationContext();
		Locale locale = QbpmConfiguration.getLocale();
		
		List<String> strings = new LinkedList<String>();
		// Only one hint is built: both limits give format.minmax, otherwise the single limit is
		// used; with no limits the result is an empty string.
		if (maxValue != null && minValue != null) {
			strings.add(applicationContext.getMessage("format.minmax", new String[]{minValue.toString(), maxValue.toString()}, locale));
		} else if (maxValue != null) {
			strings.add(applicationContext.getMessage("format.max", new String[]{maxValue.toString()}, locale));
		} else if (minValue != null) {
			strings.add(applicationContext.getMessage("format.min", new String[]{minValue.toString()}, locale));
		}
		return StringUtils.join(strings, " , ");
	}
}
