/*
 * Numeric form field that keeps the user's raw text in its own input field and converts it to and
 * from BigDecimal through the DecimalDetail returned by getDetail. Validation runs in two stages.
 * The first maps the exceptions thrown by parsing to digit-count, separator or general format
 * errors. The second checks the field's own minimum and maximum and then the global
 * Constants.MIN_NUMBER and Constants.MAX_NUMBER range. When the detail is a reference summary,
 * validation is skipped, the field is never required, and the format hint is replaced by a fixed
 * message.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.pelvirio.bpms.Constants;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.exception.NumberInvalidAccuracyException;
import com.pelvirio.bpms.core.exception.NumberInvalidCharacterException;
import com.pelvirio.bpms.core.model.processdata.DecimalDetail;

import java.math.BigDecimal;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * 数値入力フォーム。数値に変換する機能が追加されている。
 */
@XmlRootElement(name = "form-data")
@XmlAccessorType(XmlAccessType.NONE)
public class DataDecimal extends FormData<BigDecimal> {

	private static final Logger log = LoggerFactory.getLogger(DataDecimal.class);

	/**
	 * Backs the overridden getInput and setInput, so every read and write of the text goes through
	 * this field and not the inherited one.
	 */
	private String input;

	public DataDecimal() {
		super();
	}

	@Override
	public BigDecimal getValue() {
		// Blank text returns null without calling parse; non-blank text goes to
		// DecimalDetail.parse, whose exceptions reach the caller unchanged.
		if (StringUtils.isBlank(input)) {
			return null;
		}
		DecimalDetail detail = getDetail();
		return detail.parse(input);
	}

	@Override
	public void setValue(BigDecimal value) {
		if (value == null) {
			input = null;
		} else {
			DecimalDetail detail = getDetail();
			// Stores the detail's formatted text, so the input may not match what was typed, for
			// example in grouping separators.
			input = detail.format(value);
		}
	}

	@Override
	@XmlElement(name = "value")
	public String getInput() {
		return input;
	}

	@Override
	public void setInput(String input) {
		this.input = input;
	}

	@Override
	public String getValueForView() {
		if (StringUtils.isBlank(input)) {
			return null;
		}
		DecimalDetail detail = getDetail();
		// 欄の表示のためいったんformatter(detail)でnumberに直し、中でformatして押し戻す
		setValue(getValue());
		// The prefix and suffix are added only for display and are not stored in input.
		return detail.getPrefix() + getInput() + detail.getSuffix();
	}

	@Override
	protected boolean skipValidation() {
		// A reference-summary field is not validated, which matches isRequired returning false for
		// it.
		return getDetail().isRefSummary();
	}

	@Override
	protected ValidationErrorEntry validateBeforeCheckingRequired() {
		// 数値として解釈できない文字列の判定
		try {
			// The parsed result is discarded; the call is made only to see which exception, if
			// any, parsing throws.
			this.getValue();
		} catch (NumberInvalidAccuracyException ex) {
			// 入力して良い桁数以外が指定されている場合エラー
			return new ValidationErrorEntry("validation.decimal.accuracy",
					Integer.toString(ex.getRequiredDigits()));
		} catch (NumberInvalidCharacterException ex) {
			// エラーメッセージを組み立てる
			DecimalDetail detail = getDetail();
			// Lists the allowed separators for the message, e.g. decimal "." and grouping "," give
			// "\".\" \",\"". With no grouping separator the text ends in a single space.
			StringBuilder tmpStr = new StringBuilder();
			if (StringUtils.isNotEmpty(detail.getDecimalSeparator())) {
				tmpStr.append('"');
				tmpStr.append(detail.getDecimalSeparator());
				tmpStr.append('"');
			}
			tmpStr.append(' ');
			if (StringUtils.isNotEmpty(detail.getGroupingSeparator())) {
				tmpStr.append('"');
				tmpStr.append(detail.getGroupingSeparator());
				tmpStr.append('"');
			}
			return new ValidationErrorEntry("validation.decimal.character",
					tmpStr.toString());
		} catch (NumberFormatException ex) {
			// 数値以外が分かった時点でエラー
			return new ValidationErrorEntry("validation.decimal.format");
		}
		return null;
	}

	@Override
	protected ValidationErrorEntry validateExceptRequired() {
		// 数値として解釈できない文字列の判定
		BigDecimal d = null;
		try {
			d = this.getValue();
		} catch (NumberFormatException ex) {
			// 数値以外が分かった時点でエラー
			return new ValidationErrorEntry("validation.decimal.format");
		}
		DecimalDetail detail = getDetail();
		// 下限
		BigDecimal min = null;
		try {
			// A minimum that cannot be parsed is logged and treated as no lower bound, so
			// validation continues.
			min = detail.getMinimum();
		} catch (NumberFormatException ex) {
			if (log.isErrorEnabled()) {
				log.warn(detail.toString(), ex);
			}
		}
		// Bounds are inclusive: a value equal to the minimum passes.
		if (min != null && d.compareTo(min) < 0) {
			return new ValidationErrorEntry("validation.moreequal",
					detail.format(detail.getMinimum()));
		}
		// 上限
		BigDecimal max = null;
		try {
			max = detail.getMaximum();
		} catch (NumberFormatException ex) {
			if (log.isErrorEnabled()) {
				log.warn(detail.toString(), ex);
			}
		}
		// Same rule for the upper bound, which is also inclusive; a maximum that cannot be parsed
		// is logged and skipped.
		if (max != null && d.compareTo(max) > 0) {
			return new ValidationErrorEntry("validation.lessequal",
					detail.format(detail.getMaximum()));
		}
		// MAX NUMBERを超えていないか
		if (d.compareTo(Constants.MAX_NUMBER) > 0
				|| d.compareTo(Constants.MIN_NUMBER) < 0) {
			return new ValidationErrorEntry("validation.limit.number",
					detail.format(Constants.MIN_NUMBER),
					detail.format(Constants.MAX_NUMBER));
		}
		return null;
	}

	@Override
	public String getFormatMessage() {
		ApplicationContext context = QbpmConfiguration.getApplicationContext();
		Locale locale = QbpmConfiguration.getLocale();
		DecimalDetail detail = getDetail();
		if (detail.isRefSummary()) {
			String message = context.getMessage(
					"message.pe.Workitem.Form.DecimalField.refSummary", null,
					locale);
			return message;
		}
		try {
			// Picks the hint from whichever bounds are set: both give "format.minmax", one gives
			// "format.max" or "format.min", and none gives "".
			if (detail.getMaximum() != null && detail.getMinimum() != null) {
				return context.getMessage("format.minmax", new String[] {
						detail.format(detail.getMinimum()),
						detail.format(detail.getMaximum()) }, locale);
			}
			if (detail.getMaximum() != null) {
				return context.getMessage("format.max", new String[] { detail
						.format(detail.getMaximum()) }, locale);
			}
			if (detail.getMinimum() != null) {
				return context.getMessage("format.min", new String[] { detail
						.format(detail.getMinimum()) }, locale);
			}
			return "";
		} catch (NumberFormatException ex) {
			if (log.isErrorEnabled()) {
				log.warn(detail.toString(), ex);
			}
			return "";
		}
	}

	@Override
	public boolean isRequired() {
		if (getDetail().isRefSummary()) {
			return false;
		}
		return super.isRequired();
	}

	@Override
	@XmlElementRef(type = DecimalDetail.class)
	public DecimalDetail getDetail() {
		return (DecimalDetail) super.getDetail();
	}
}
