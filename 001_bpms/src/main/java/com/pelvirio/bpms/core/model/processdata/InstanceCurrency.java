/*
 * Persists a currency amount as a Long scaled by DB_OFFSET (10000) and converts it back to a
 * BigDecimal cut to the currency's default fraction digits. A static block builds one parsing
 * DecimalFormat for each sub-type in CURRENCY_MAP, and setInitValue uses it to read initial
 * values. evaluate tests rule operators against the decoded amount.
 */
package com.pelvirio.bpms.core.model.processdata;

import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.flowcondition.DataRule;
import com.pelvirio.bpms.core.model.formdata.DataCurrency;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.EnumMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Entity
@Table(name = "process_data_instance_currency")
public class InstanceCurrency extends ProcessDataInstance<BigDecimal, DataCurrency> {
	public static final Currency JPY = Currency.getInstance("JPY");
	public static final Currency USD = Currency.getInstance("USD");
	public static final Currency EUR = Currency.getInstance("EUR");
	public static final Currency GBP = Currency.getInstance("GBP");

	/**
	 * The keys of this map drive both the CURRENCY_FORMAT table and getFractionDigit.
	 */
	public static Map<ProcessDataDefinition.SubType, Currency> CURRENCY_MAP = new EnumMap<ProcessDataDefinition.SubType, Currency>(ProcessDataDefinition.SubType.class);
	public static Map<ProcessDataDefinition.SubType, DecimalFormat> CURRENCY_FORMAT = new EnumMap<ProcessDataDefinition.SubType, DecimalFormat>(ProcessDataDefinition.SubType.class);

	static {
		CURRENCY_MAP.put(ProcessDataDefinition.SubType.CURRENCY_YEN, JPY);
		CURRENCY_MAP.put(ProcessDataDefinition.SubType.CURRENCY_DOLLAR, USD);
		CURRENCY_MAP.put(ProcessDataDefinition.SubType.CURRENCY_EURO, EUR);

		// sub-type ごとに事前にフォーマットを準備しておく
		for (ProcessDataDefinition.SubType subType : CURRENCY_MAP.keySet()) {
			Currency currency = CURRENCY_MAP.get(subType);
			StringBuilder format = new StringBuilder("0");
			// JPY has 0 default digits and gives pattern "0". USD has 2 and gives "0.00".
			int fractionDigit = currency.getDefaultFractionDigits();
			if (fractionDigit != 0) {
				format.append('.');
				for (int i = 0; i < fractionDigit; i++) {
					format.append('0');
				}
			}
			DecimalFormat decimalFormat = new DecimalFormat(format.toString());
			// Makes parse return a BigDecimal, which the cast in setInitValue needs, and avoids
			// double rounding.
			decimalFormat.setParseBigDecimal(true);
			CURRENCY_FORMAT.put(subType, decimalFormat);
		}
	}

	/**
	 * Holds the amount times 10000, so 12.34 is stored as 123400.
	 */
	@Column
	private Long value = null;

	@Override
	public BigDecimal getValue() {
		if (this.value == null) {
			return null;
		} else {
			// For USD, a stored 123456 becomes 12.34; for JPY it becomes 12.
			return longToBigDecimal(value, getFractionDigit(getProcessDataDefinition().getSubType()));
		}
	}

	@Override
	public void setValue(BigDecimal value) {
		if (value != null) {
			// longValue drops anything past four decimal places: 1.23456 becomes 12345.
			this.value = value.multiply(DB_OFFSET).longValue();
		} else {
			this.value = null;
		}
	}

	@Override
	public String getValueForView() {
		if (getValue() == null) {
			return null;
		} else {
			switch (getProcessDataDefinition().getSubType()) {
			case CURRENCY_YEN:
				return new StringBuilder("¥ ").append(getValue().toPlainString()).toString();
			case CURRENCY_DOLLAR:
				return new StringBuilder("$ ").append(getValue().toPlainString()).toString();
			case CURRENCY_EURO:
				return new StringBuilder("€ ").append(getValue().toPlainString()).toString();
			default:
				return getValue().toPlainString();
			}
		}
	}

	@Override
	public String getValueForMail() {
		return getValueForView();
	}

	/**
	 * No null check here, unlike getValue, so value must be set; unboxing a null Long throws.
	 */
	private BigDecimal getValueAsBigDecimal() {
		return longToBigDecimal(value, getFractionDigit(getProcessDataDefinition().getSubType()));
	}

	public static int getFractionDigit(ProcessDataDefinition.SubType subType) {
		return CURRENCY_MAP.get(subType).getDefaultFractionDigits();
	}

	public static final BigDecimal DB_OFFSET = new BigDecimal(10000);

	public static BigDecimal longToBigDecimal(Long longValue, int fractionDigit) {
		BigDecimal number = new BigDecimal(longValue);
		// ROUND_DOWN truncates toward zero: -123456 with 2 digits gives -12.34.
		number = number.divide(DB_OFFSET, fractionDigit, BigDecimal.ROUND_DOWN);
		return number;
	}

	public static Long bigDecimalToLong(BigDecimal bigDecimal) {
		bigDecimal = bigDecimal.multiply(DB_OFFSET);
		return new Long(bigDecimal.longValue());
	}

	@Override
	public void setInitValue(String initValue, ProcessInstance processInstance) {

		if (initValue == null) {
			value = null;
			return;
		}

		// format.parse throws ParseException when no number can be read at the start of the
		// string. On either failure, value is cleared and a warning is logged. Parsing "1234.5"
		// with the USD format stores 12345000.
		DecimalFormat format = CURRENCY_FORMAT.get(getSubType());

		try {
			BigDecimal decimal = (BigDecimal) format.parse(initValue);
			value = bigDecimalToLong(decimal);
		} catch (NumberFormatException e) {
			value = null;
			if (log.isWarnEnabled()) {
				log.warn(e.getMessage(), e);
			}
		} catch (ParseException e) {
			value = null;
			if (log.isWarnEnabled()) {
				log.warn(e.getMessage(), e);
			}
		}

	}

	private static final Log log = LogFactory.getLog(InstanceCurrency.class);

	@Override
	public boolean evaluate(DataRule dataRule) {

		// A missing rule or operator never matches.
		if (dataRule == null || dataRule.getOperator() == null) {
			return false;
		}

		// EXISTS and NOTEXISTS check only presence. Every other operator needs both values and a
		// rule value that converts to a number.
		switch (dataRule.getOperator()) {
		case EXISTS:
			if (getValue() != null) {
				return true;
			}
			return false;
		case NOTEXISTS:
			if (getValue() == null) {
				return true;
			}
			return false;
		default:
			if (getValue() == null || dataRule.getValue() == null) {
				return false;
			}

			BigDecimal val = dataRule.getValueAsBigDecimal();
			if (val == null) {
				return false;
			}
			switch (dataRule.getOperator()) {
			case EQUAL:
				// compareTo ignores scale, so 12.30 equals 12.3.
				if (getValue().compareTo(val) == 0) {
					return true;
				}
				return false;
			case LESSEQUAL:
				if (getValue().compareTo(val) <= 0) {
					return true;
				}
				return false;
			case LESSTHAN:
				if (getValue().compareTo(val) < 0) {
					return true;
				}
				return false;
			case MOREEQUAL:
				if (getValue().compareTo(val) >= 0) {
					return true;
				}
				return false;
			case MORETHAN:
				if (getValue().compareTo(val) > 0) {
					return true;
				}
				return false;
			case NOTEQUAL:
				if (getValue().compareTo(val) != 0) {
					return true;
				}
				return false;
			// Operators not listed fall through to false.
			default:
				break;
			}

			break;
		}

		return false;
	}

}
