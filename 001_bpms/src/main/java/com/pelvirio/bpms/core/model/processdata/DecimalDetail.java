/*
 * Holds a decimal field's display and input rules: scale, separators, prefix, suffix, bounds and a
 * computed operation. format and parse share one lazily built DecimalFormat. Each scale or
 * separator setter discards it, so the next call rebuilds it from the current settings. Bounds are
 * stored as strings produced by format and read back through parse. Operations written in the old
 * data/summary reference style are rewritten to the bracketed style on both get and set.
 */
package com.pelvirio.bpms.core.model.processdata;

import com.pelvirio.bpms.core.exception.NumberInvalidAccuracyException;
import com.pelvirio.bpms.core.exception.NumberInvalidCharacterException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.struts2.json.annotations.JSON;

@XmlRootElement(name="decimal-detail", namespace="process-data-definition-detail")
@XmlAccessorType(XmlAccessType.NONE)
public class DecimalDetail extends BasicDetail {

	private int scale = 0;
	
	private String decimalSeparator = ".";
	
	/**
	 * Null means no grouping; when set, getFormat uses a grouped pattern and parse strips this
	 * character first.
	 */
	private String groupingSeparator = null;

	/**
	 * Prefix and suffix are only stored and compared; format and parse neither add nor strip them.
	 */
	@XmlElement(name="prefix", namespace="process-data-definition-detail")
	private String prefix = "";
	
	@XmlElement(name="suffix", namespace="process-data-definition-detail")
	private String suffix = "";
	
	@XmlElement(name="minimum", namespace="process-data-definition-detail")
	private String minimum = null;
	
	@XmlElement(name="maximum", namespace="process-data-definition-detail")
	private String maximum = null;

	@XmlElement(name="operation", namespace="process-data-definition-detail")
	private String operation = null;
	// ex. "data112.summary72" (old style)
	public static final Pattern OPERATION_REF_SUMMARY_OLD = Pattern.compile("data(\\d+)\\.summary(\\d+)");
	public static final Pattern OPERATION_REF_SUMMARY = Pattern.compile("data\\['(\\d+)'\\]\\.summary\\['(\\d+)'\\]");
	public static final Pattern OPERATION_MULTIPLE = Pattern.compile("data\\.col(\\d+) *\\* *data\\.col(\\d+)");
	
	@XmlElement(name="summary", namespace="process-data-definition-detail")
	private String summary = null;
	// ex. "sum"
	public static final Pattern SUMMARY_SUM = Pattern.compile("sum");

	/**
	 * Cache for getFormat, where null forces a rebuild; it has no annotation, so XML binding skips
	 * it.
	 */
	private DecimalFormat decimalFormat = null;

	@JSON(serialize=false)
	public DecimalFormat getFormat() {
		if (decimalFormat != null) {
			return decimalFormat;
		}

		// Example: grouping ',' with scale 2 builds "#,##0.00", so 1234.5 formats as "1,234.50";
		// no grouping with scale 0 gives "#0".
		final StringBuilder pattern = new StringBuilder();
		final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
		if(StringUtils.isNotEmpty(this.groupingSeparator)) {
			symbols.setGroupingSeparator(this.groupingSeparator.charAt(0));
			pattern.append("#,##0");
		} else {
			pattern.append("#0");
		}
		if(StringUtils.isNotEmpty(this.decimalSeparator)) {
			symbols.setDecimalSeparator(this.decimalSeparator.charAt(0));
		}
		if(this.scale > 0) {
			pattern.append('.');
			for(int i = 0; i < this.scale; i++) {
				pattern.append('0');
			}
		}
		this.decimalFormat = new DecimalFormat(pattern.toString(), symbols);
		return decimalFormat;
	}

	private void resetDecimalFormat() {
		this.decimalFormat = null;
	}

	public String format(final BigDecimal value) {
		if (value == null) {
			return null;
		}

		final DecimalFormat format = getFormat();
		// Sets the mode on the shared cached format, so it persists. DOWN truncates toward zero,
		// e.g. 1.239 at scale 2 gives "1.23" and -1.239 gives "-1.23".
		format.setRoundingMode(RoundingMode.DOWN);
		return format.format(value);
	}

	public BigDecimal parse(String value) throws java.lang.NumberFormatException {
		final String origValue = value;

		value = StringUtils.trimToEmpty(value);
		if (StringUtils.isBlank(value)) {
			return null;
		}

		// 3桁区切り文字をとりのぞく
		if (StringUtils.isNotEmpty(this.groupingSeparator)) {
			// Removed anywhere in the string, not only between groups: with ',' both "1,234" and
			// "12,34" become "1234".
			value = StringUtils.remove(value, this.groupingSeparator.charAt(0));
		}

		// '-'記号は先頭の一つめだけ許容
		String num = value;
		if (value.charAt(0) == '-') {
			num = value.substring(1);
		}
		// So "--5" and "5-" both throw, while "-5" passes.
		if( num.indexOf('-') != -1 ){
			throw new NumberFormatException("minus is used at the point that is not head.");
		}

		// Empty pieces are dropped, so "5." and ".5" pass as one piece, while "1.2.3" yields three
		// and is rejected. A null separator falls back to '.'.
		final String[] split = StringUtils.split(num, StringUtils.isNotEmpty(this.decimalSeparator) ? this.decimalSeparator.charAt(0) : '.'); // 小数点で分解
		if( split.length > 2 ){
			throw new NumberFormatException("a decimal separator is used more than once");
		}
		for( final String s : split ){
			if( ! StringUtils.isNumeric(s)){
				// 0-9の数字以外の文字が含まれていた場合
				throw new NumberInvalidCharacterException(origValue);
			}
		}

		final DecimalFormat format = getFormat();
		// Makes parse return a BigDecimal, which the cast below relies on; the flag stays set on
		// the cached format.
		format.setParseBigDecimal(true);
		Number number;
		try {
			number = format.parse(value);
		} catch (final ParseException e) {
			throw new NumberFormatException(e.getMessage());
		}

		// 小数点桁数チェック
		final BigDecimal dec = (BigDecimal) number;
		// Example: at scale 2, "1.2" passes, but "1.234" has scale 3 and throws
		// NumberInvalidAccuracyException.
		if (dec.scale() > this.scale) {
			throw new NumberInvalidAccuracyException(this.scale);
		}

		// Pads to the configured scale, so "1.2" at scale 2 returns 1.20; DOWN drops nothing here
		// because longer fractions were rejected above.
		return dec.setScale(this.scale, RoundingMode.DOWN);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	public int getScale() {
		return this.scale;
	}

	@XmlElement(name="scale", namespace="process-data-definition-detail")
	public void setScale(int scale) {
		// Example: -3 is stored as 0, and anything above InstanceDecimal.MAX_SCALE is cut to it.
		if (scale < 0) {
			scale = 0;
		}
		scale = Math.min(scale, InstanceDecimal.MAX_SCALE);
		this.scale = scale;
		this.resetDecimalFormat();
	}

	public String getDecimalSeparator() {
		return this.decimalSeparator;
	}

	@XmlElement(name="decimal-separator", namespace="process-data-definition-detail")
	public void setDecimalSeparator(String decimalSeparator) {
		// Keeps only the first character, so ", " becomes ",". Empty or null stores null, after
		// which getFormat keeps the Locale.ROOT '.' and parse splits on '.'.
		if(StringUtils.isNotEmpty(decimalSeparator)) {
			this.decimalSeparator = decimalSeparator.substring(0, 1);
		} else {
			this.decimalSeparator = null;
		}
		this.resetDecimalFormat();
	}

	public String getGroupingSeparator() {
		return this.groupingSeparator;
	}

	@XmlElement(name="grouping-separator", namespace="process-data-definition-detail")
	public void setGroupingSeparator(String groupingSeparator) {
		if(StringUtils.isNotEmpty(groupingSeparator)) {
			this.groupingSeparator = groupingSeparator.substring(0, 1);
		} else {
			this.groupingSeparator = null;
		}
		this.resetDecimalFormat();
	}

	public String getPrefix() {
		return this.prefix;
	}

	public void setPrefix(final String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return this.suffix;
	}

	public void setSuffix(final String suffix) {
		this.suffix = suffix;
	}

	public BigDecimal getMinimum() {
		// Reparsed with the current settings, so a bound stored as "1.25" throws
		// NumberInvalidAccuracyException once the scale drops to 1.
		return parse(this.minimum);
	}

	public void setMinimum(final BigDecimal min) {
		// format truncates to the current scale, so 1.239 at scale 2 is stored as "1.23", and null
		// clears the bound.
		this.minimum = format(min);
	}

	public BigDecimal getMaximum() {
		return parse(this.maximum);
	}

	public void setMaximum(final BigDecimal max) {
		this.maximum = format(max);
	}

	public String getOperation() {
		// Normalized on read too, because XML binding writes the annotated field directly and
		// bypasses setOperation.
		return convertOperationIfDeprecatedFormat(this.operation);
	}

	public void setOperation(final String operation) {
		this.operation = convertOperationIfDeprecatedFormat(operation);
	}

	@XmlElement(name="ref-summary", namespace="process-data-definition-detail")
	public boolean isRefSummary() {
		return StringUtils.isNotBlank(this.operation);
	}

	public String getSummary() {
		return this.summary;
	}

	public void setSummary(final String summary) {
		this.summary = summary;
	}

	@Override
	public int hashCode() {
		final HashCodeBuilder builder = new HashCodeBuilder();
		builder.append(this.scale).append(this.decimalSeparator).append(this.groupingSeparator).append(this.prefix)
				.append(this.suffix).append(this.minimum).append(this.maximum).appendSuper(super.hashCode());
		return builder.toHashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (obj.getClass() != getClass()) {
			return false;
		}

		final DecimalDetail rhs = (DecimalDetail) obj;
		return new EqualsBuilder().appendSuper(super.equals(obj)).append(this.scale, rhs.scale).append(
				this.decimalSeparator, rhs.decimalSeparator).append(this.groupingSeparator, rhs.groupingSeparator)
				.append(this.prefix, rhs.prefix).append(this.suffix, rhs.suffix).append(this.minimum, rhs.minimum)
				.append(this.maximum, rhs.maximum).isEquals();
	}

	/**
	 * 旧形式 data0.summary0 の参照を data['0'].summary['0'] 形式に変換する.
	 * @param operation
	 * @return the updated operation string
	 */
	static String convertOperationIfDeprecatedFormat(final String operation)
	{
		if( operation == null ){
			return null;
		}
		final Matcher matcher = OPERATION_REF_SUMMARY_OLD.matcher(operation);
		// matches() requires the whole string to be one old-style reference, so "data1.summary2 +
		// 5" or an already bracketed reference is returned unchanged.
		if (matcher.matches()) {
			final String updatedOp = operation.replaceAll("data(\\d+)\\.summary(\\d+)",
					"data['$1'].summary['$2']");
			return updatedOp;
		} else {
			return operation;
		}
	}

}
