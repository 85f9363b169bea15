/*
 * Holds a currency amount entered as two text parts, an integer part kept as the input and a
 * separate fraction string, and converts them to a BigDecimal and back. getValue checks and joins
 * the parts using the subtype's fraction digit count and DecimalFormat from InstanceCurrency, and
 * setValue splits a BigDecimal into the same two parts. XML output carries the raw parts rather
 * than the parsed number. setRule pulls a required flag and min/max bounds out of an AND rule, and
 * the validation hooks and the format message read those fields.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.pelvirio.bpms.Constants;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.exception.NumberInvalidAccuracyException;
import com.pelvirio.bpms.core.model.flowcondition.AndRule;
import com.pelvirio.bpms.core.model.flowcondition.DataRule;
import com.pelvirio.bpms.core.model.flowcondition.FlowConditionRule;
import com.pelvirio.bpms.core.model.processdata.InstanceCurrency;
import com.pelvirio.bpms.core.model.processdata.ValidationRule;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;

@XmlRootElement(name = "form-data")
@XmlAccessorType(XmlAccessType.NONE)
public class DataCurrency extends FormData<BigDecimal> {

	/**
	 * 小数点以下(文字列)。
	 */
	private String fraction = "";

	/**
	 * Set by setRule from an EXISTS condition; reset to false when the rule is null.
	 */
	private boolean required = false;
	/**
	 * Bounds taken from LESSEQUAL and MOREEQUAL conditions; null means that side is unbounded.
	 */
	private BigDecimal maxValue = null;
	private BigDecimal minValue = null;

	/**
	 * Digits only, with no sign; the empty string also matches, so a blank fraction passes this
	 * check.
	 */
	private static Pattern positiveIntPattern = Pattern.compile("^[0-9]*$");
	/**
	 * An optional minus that must be followed by a digit, then digits; a lone "-" fails and the
	 * empty string matches.
	 */
	private static Pattern intPattern = Pattern.compile("^(-[0-9])?[0-9]*$");
	
	public String getFraction() {
		return fraction;
	}

	public void setFraction(String fraction) {
		this.fraction = fraction;
	}
	
	public String getFractionFieldName() {
		// Derives the fraction field's name by replacing the first "input" in this field's name
		// with "fraction".
		return super.getFieldName().replaceFirst("input", "fraction");
	}

	@Override
	public boolean isRequired() {
		return required;
	}

	/**
	 * 数値型の値を取得する。
	 */
	@Override
	public BigDecimal getValue() throws NumberFormatException {

		if (getInput() == null) {
			return null;
		}

		// 整数部が空欄かつ小数部が0以外の場合は整数部を0に補正
		if (StringUtils.isEmpty(getInput()) && !StringUtils.isEmpty(fraction)) {
			// Side effect: a blank integer part with fraction "05" becomes input "0", so the value
			// is 0.05. An all-zero fraction such as "00" leaves the input blank, and the method
			// returns null.
			boolean onlyZero = true;
			for (int i = 0; i < fraction.length(); i++) {
				if(fraction.charAt(i) != '0'){
					onlyZero = false;
				}
			}
			if(!onlyZero){
				setInput("0");
			}
		}

		if (!StringUtils.isEmpty(getInput())) {
			//小数点以下の桁数を取得
			int digits = InstanceCurrency.getFractionDigit(this.getSubType());

			String inputPart = getInput();
			String fractionPart = fraction;//カンマなし

			// Both parts are checked before joining. A non-empty fraction must have exactly the
			// subtype's digit count: with 2 digits, "5" raises the accuracy exception and "50"
			// passes.
			if (!intPattern.matcher(inputPart).matches()) {
				throw new NumberFormatException(
						"input must be integer. <" + inputPart + ">");
			} else if (!positiveIntPattern.matcher(fractionPart).matches()) {
				throw new NumberFormatException(
						"fraction must be integer. <" + fractionPart + ">");
			} else if (fractionPart.length() > 0
					&& fractionPart.length() != digits) {
				throw new NumberInvalidAccuracyException(
						"fraction length >" + digits + ".  <"
								+ fractionPart + ">", digits);
			}

			// With zero digits only the integer part is parsed. Otherwise "12" and "50" give
			// "12.50", which the subtype's DecimalFormat parses.
			String valueString = inputPart + (digits == 0 ? "" : "." + fractionPart);
			DecimalFormat fmt = InstanceCurrency.CURRENCY_FORMAT.get(this.getSubType());
			try {
				BigDecimal value = (BigDecimal) fmt.parse(valueString);
				return value;
			} catch (ParseException e) {
				// The ParseException is kept as the cause, so callers catch a single exception
				// type.
				NumberFormatException ex = new NumberFormatException(
						e.getMessage());
				ex.initCause(e);
				throw ex;
			}
		} else {
			return null;
		}
	}

	@Override
	public void setValue(BigDecimal value) {
		int digits = InstanceCurrency.getFractionDigit(this.getSubType());

		// The fraction is reset to as many zeros as the subtype has fraction digits.
		if (value == null) {
			// A fresh field keeps no input, so it still writes no value.
			if (getInput() != null) {
				setInput("");
			}
			fraction = "";
			for (int i = 0; i < digits; i++) {
				fraction += "0";
			}
		} else {
			// toPlainString avoids exponent notation. For 12.5 with 2 digits this gives input "12"
			// and fraction "5", padded to "50". A fraction longer than the digit count is kept as
			// is, so getValue later reports an accuracy error.
			String valueString = value.toPlainString();
			if (valueString.contains(".")) {
				setInput(valueString.substring(0, valueString.indexOf('.')));
				fraction = valueString.substring(valueString.indexOf('.') + 1);
				while (fraction.length() < digits) {
					fraction += "0";
				}
			} else {
				setInput(valueString);
				fraction = StringUtils.repeat("0", digits);
			}
		}
	}

	@Override
	public String getValueForView() {
		// The yen, dollar and euro subtypes get their symbol and a space in front; any other
		// subtype gets the bare number.
		if (this.getValue() == null) {
			return null;
		}

		//フォーマットを変更
		switch (this.getSubType()) {
		case CURRENCY_YEN:
			return "\u00a5 " + this.getValue().toPlainString(); //日本円
		case CURRENCY_DOLLAR:
			return "$ " + this.getValue().toPlainString(); //ドル
		case CURRENCY_EURO:
			return "\u20AC " + this.getValue().toPlainString(); //ユーロ
		default:
			return this.getValue().toPlainString();//これだと最初に + がつかない
		}

	}

	/**
	 * XML 用のメソッド。入力値と小数値をそのまま返す。
	 */
	@XmlElement(name = "value")
	public CurrencyJaxbValue getValueForJaxb() {
		// A null input writes no value element. Otherwise the unparsed parts are written, even
		// ones that getValue would reject.
		if (getInput() == null) {
			return null;
		} else {
			return new CurrencyJaxbValue(getInput(), getFraction());
		}
	}
	
	
	/**
	 * JAXB holder for the two raw parts; the no-argument constructor lets JAXB create it when
	 * reading XML.
	 */
	public static class CurrencyJaxbValue {
		@XmlElement
		private String integer;

		@XmlElement
		private String fraction;

		public CurrencyJaxbValue() {
			
		}
		
		public CurrencyJaxbValue(String integer, String fraction) {
			this.integer = integer;
			this.fraction = fraction;
		}
	}
	

	@Override
	public void setRule(ValidationRule validationRule) {
		super.setRule(validationRule);

		if (validationRule == null) {
			this.required = false;
			this.minValue = null;
			this.maxValue = null;
		} else {
			// サポートされたルールのみを使用
			AndRule andRule = (AndRule) getRule();
			List<FlowConditionRule> rules = andRule.getRules();
			for (FlowConditionRule flowConditionRule : rules) {
				DataRule rule = (DataRule) flowConditionRule;
				switch (rule.getOperator()) {
				case EXISTS:
					this.required = true;
					break;
				case MOREEQUAL:
					this.minValue = rule.getValueAsBigDecimal();
					break;
				case LESSEQUAL :
					this.maxValue = rule.getValueAsBigDecimal();
				default:
					break;
				}
			}
		}
	}

	@Override
	protected ValidationErrorEntry validateBeforeCheckingRequired() {
		try {
			// Only the parse runs here, so malformed text is reported apart from the required
			// check. The accuracy error passes the required digit count to its message.
			this.getValue();
		} catch (NumberInvalidAccuracyException e) {
			return new ValidationErrorEntry("validation.number.accuracy",
							Integer.toString(e.getRequiredDigits()));
		} catch (NumberFormatException e) {
			return new ValidationErrorEntry("validation.numberonly");
		}
		return null;
	}
	
	@Override
	protected ValidationErrorEntry validateExceptRequired() {
		BigDecimal value;
		try {
			value = this.getValue();
		} catch (NumberInvalidAccuracyException e) {
			return new ValidationErrorEntry("validation.number.accuracy",
					Integer.toString(e.getRequiredDigits()));
		} catch (NumberFormatException e) {
			return new ValidationErrorEntry("validation.numberonly");
		}
		
		// Rule bounds are checked before the global limits. With a minimum of 100, an entry of 50
		// reports validation.moreequal with "100".
		if (minValue != null && value.compareTo(minValue) < 0) {
			return new ValidationErrorEntry("validation.moreequal",
							minValue.toString());
		} else if (maxValue != null && value.compareTo(maxValue) > 0) {
			return new ValidationErrorEntry("validation.lessequal",
							maxValue.toString());
		}

		// 扱える範囲のチェック
		if (value.compareTo(Constants.MAX_NUMBER) > 0
				|| value.compareTo(Constants.MIN_NUMBER) < 0) {
			// A value inside the rule bounds can still fall outside the range in Constants; that
			// case gets its own message with both limits.
			return new ValidationErrorEntry("validation.limit.number",
					Constants.MIN_NUMBER.toString(),
					Constants.MAX_NUMBER.toString());
		}

		return null;
	}
	

	@Override
	public String getFormatMessage() {
		ApplicationContext applicationContext = QbpmConfiguration.getApplicationContext();
		Locale locale = QbpmConfiguration.getLocale();
		List<String> elements = new LinkedList<String>();
		// At most one message is added: both bounds together, otherwise whichever bound exists.
		// With no bounds the list stays empty and the join returns an empty string.
		if (maxValue != null && minValue != null) {
			elements.add(applicationContext.getMessage("format.minmax",
					new String[] { minValue.toString(), maxValue.toString()},
					locale));
		} else if (maxValue != null) {
			elements.add(applicationContext.getMessage("format.max",
					new String[] { maxValue.toString() }, locale));
		} else if (minValue != null) {
			elements.add(applicationContext.getMessage("format.min",
					new String[] { minValue.toString() }, locale));
		} 
		return StringUtils.join(elements, " , ");
	}
}
