/*
 * Holds a date typed as text in one of four shapes chosen by the subtype (year-month-day,
 * year-month, month-day or year) and turns it into a java.sql.Date. stringToDate pads each shape
 * to a full year-month-day string and parses it strictly. getValue and the validation hooks go
 * through stringToDate. The view text and setValue both use the subtype's FastDateFormat from
 * InstanceDate, so a stored date is written back in the shape the user types.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.pelvirio.bpms.Constants;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.model.processdata.BasicDetail;
import com.pelvirio.bpms.core.model.processdata.InstanceDate;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.lang.xwork.StringUtils;
import org.springframework.context.ApplicationContext;

@XmlRootElement(name = "form-data")
@XmlAccessorType(XmlAccessType.NONE)
public class DataDate extends FormData<Date> {

	// 入力値のパターン

	/** 年月日の形式のパターン。日付は「年-月-日」の形で入力 */
	public static final Pattern YMD_PATTERN = Pattern.compile("^\\d+-\\d+-\\d+$");
	/** 年のみの形式のパターン。日付は「年」の形で入力*/
	public static final Pattern Y_PATTERN = Pattern.compile("^\\d{4}$");
	/** 年月の形式のパターン。日付は「年-月」の形で入力*/
	public static final Pattern YM_PATTERN = Pattern.compile("^\\d{4}-\\d{2}$");
	/** 月日の形式のパターン。日付は「月-日」の形で入力*/
	public static final Pattern MD_PATTERN = Pattern.compile("^\\d{2}-\\d{2}$");


	@Override
	public void setValue(Date value) {
		// A null value leaves the current input untouched.
		if (value != null) {
			this.setInput(dateToString(value));
		}
	}

	@Override
	public Date getValue()  {
		if (getInput() == null) {
			return null;
		}
		// Unparsable text yields null here; the format error itself is reported by
		// validateBeforeCheckingRequired.
		try {
			return stringToDate(getInput());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 日付をサブタイプの書式で文字列化した表示用の値を返す。<br />
	 */
	@Override
	@XmlElement(name = "value")
	public String getValueForView() {
		// The XML value element is this formatted text, not the raw input.
		Date date = this.getValue();
		if (date == null) {
			return null;
		}
		return getDateFormat().format(date);
	}

	@Override
	protected ValidationErrorEntry validateBeforeCheckingRequired() {
		// Blank input skips the format check and is left to the required check.
		if (StringUtils.isNotEmpty(this.getInput())) {
			try {
				stringToDate(this.getInput());
			} catch (ParseException e) {
				return new ValidationErrorEntry("validation.format", getFormat());
			}
		}
		return null;
	}

	@Override
	protected ValidationErrorEntry validateExceptRequired() {
		Date date = this.getValue();
		// Checks the parsed date against the range in Constants and reports both ends in
		// year-month-day form.
		if (date.compareTo(Constants.MIN_DATE) < 0 ||
				date.compareTo(Constants.MAX_DATE) > 0) {
			return new ValidationErrorEntry("validation.limit.date",
					InstanceDate.FORMAT_YMD.format(Constants.MIN_DATE),
					InstanceDate.FORMAT_YMD.format(Constants.MAX_DATE));
		}
		return null;
	}	
	

	@Override
	public String getFormatMessage() {
		ApplicationContext applicationContext = QbpmConfiguration.getApplicationContext();
		Locale locale = QbpmConfiguration.getLocale();
		return applicationContext.getMessage("format.format",
				new String[] { getFormat() }, locale);
	}


	@Override
	public BasicDetail getDetail() {
		return (BasicDetail) super.getDetail();
	}
	
	public String getFormat() {
		// Pattern text shown in format messages; any subtype other than the four gets an empty
		// string.
		switch (getSubType()) {
		case DATE_YMD:
			return "yyyy-mm-dd";
		case DATE_YM:
			return "yyyy-mm";
		case DATE_MD:
			return "mm-dd";
		case DATE_Y:
			return "yyyy";
		default:
			return "";
		}
	}

	private FastDateFormat getDateFormat(){
		return InstanceDate.FORMAT_MAP.get(getSubType());
	}
	

	private Date stringToDate(String input) throws ParseException{
		// 入力値の補正をして、年月日形式にする
		String ymdString = input;
		// Padding: year-month gets day 01, and year gets month 01 and day 01. Month-day gets the
		// year 2000, a leap year, so 02-29 is accepted. Other subtypes pass through unchanged.
		switch (getSubType()) {
		case DATE_YMD:
			break;
		case DATE_YM:
			ymdString += String.format(Locale.ROOT, "-%02d", 1);
			break;
		case DATE_MD:
			// うるう年の判定のために西暦は一応補う
			ymdString = String.format(Locale.ROOT, "%04d-", 2000) + ymdString; 
			break;
		case DATE_Y:
			ymdString += String.format(Locale.ROOT, "-%02d-%02d", 1, 1);
			break;
		}
		// The shape check rejects letters and missing parts. The non-lenient calendar then rejects
		// out-of-range fields such as month 13, which makes parse throw ParseException. The result
		// is read from the calendar the formatter filled.
		if (!YMD_PATTERN.matcher(ymdString).matches()) {
			throw new ParseException("invalide date format. type="
					+ getSubType() + " value=" + ymdString, 0);
		}

		Calendar calendar = new GregorianCalendar();
		calendar.setLenient(false);

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setCalendar(calendar);

		format.parse(ymdString);
		return new Date(calendar.getTimeInMillis());
		
	}

	private String dateToString(Date value) {
		FastDateFormat format = getDateFormat();
		return format.format(value);
	}
	
}
