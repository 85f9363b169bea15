/*
 * Holds a date-and-time form field as two strings: the date part in the inherited input and the
 * time part in its own field. setValue splits a Timestamp into these strings, and getValue joins
 * them and parses them strictly, returning null on any parse failure. Validation first rejects a
 * field where only one part is filled. It then reports unparsable text as a format error and
 * checks that the result lies between Constants.MIN_DATE and Constants.MAX_DATE. For XML, both
 * strings are written together under a "value" element.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.pelvirio.bpms.Constants;
import com.pelvirio.bpms.core.model.processdata.BasicDetail;
import com.pelvirio.bpms.core.model.processdata.InstanceDate;
import com.pelvirio.bpms.core.model.processdata.InstanceDatetime;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * 日時入力フォーム。日付と時刻の文字列を結合してデータにする。
 */
@XmlRootElement(name = "form-data")
@XmlAccessorType(XmlAccessType.NONE)
public class DataDatetime extends FormData<Timestamp> {
	// form
	private String time;

	/**
	 * The %d gets the process data definition number, so number 3 gives "data[3].time".
	 */
	static final String TIME_FIELD_PATTERN = "data[%d].time";

	public DataDatetime() {
		super();
	}

	@Override
	public void setValue(Timestamp value) {
		// A null value leaves the current date and time strings as they are; it does not clear
		// them.
		if (value != null) {
			dateToString(value);
		}
	}

	@Override
	public Timestamp getValue() {
		if (getInput() == null) {
			return null;
		}
		Timestamp value = null;
		// Parse failures, including dates that do not exist such as February 30, come back as null
		// here; validateExceptRequired turns the same failure into a format error instead.
		try {
			value = stringToDate();
		} catch (ParseException e) {
			/* no op */
		}
		return value;
	}

	@Override
	public String getValueForView() {
		Timestamp date = getValue();
		if (date == null) {
			return null;
		}
		return InstanceDatetime.FORMAT.format(date);
	}

	@XmlElement(name = "value")
	public DatetimeJaxbValue getValueForJaxb() {
		// Builds a new holder on each call, so the date and time strings appear as separate "date"
		// and "time" children of "value".
		return new DatetimeJaxbValue(getInput(), getTime());
	}

	/**
	 * Plain holder for JAXB; the no-argument constructor lets JAXB create it when unmarshalling.
	 */
	public static class DatetimeJaxbValue {
		@XmlElement
		private String date;
		@XmlElement
		private String time;

		public DatetimeJaxbValue() {
			/* no op */
		}

		public DatetimeJaxbValue(String date, String time) {
			this.date = date;
			this.time = time;
		}
	}

	@Override
	protected boolean isEmpty() {
		// A half-filled field counts as empty here, while validateBeforeCheckingRequired reports
		// exactly that half-filled case with its own message.
		if (StringUtils.isBlank(getInput()) || StringUtils.isBlank(getTime())) {
			return true;
		}
		return false;
	}

	@Override
	protected ValidationErrorEntry validateBeforeCheckingRequired() {
		// inputかtimeのどちらか一方のみ指定されていたらエラー
		if ((StringUtils.isNotBlank(getInput()) && StringUtils
				.isBlank(getTime()))
				|| (StringUtils.isBlank(getInput()) && StringUtils
						.isNotBlank(getTime()))) {
			return new ValidationErrorEntry("validation.datetime.inputboth");
		}
		return null;
	}

	@Override
	protected ValidationErrorEntry validateExceptRequired() {
		// 実在しない日時文字列の判定 - 入力チェックの段階ではここでしか判定がない
		Timestamp date = null;
		try {
			date = stringToDate();
		} catch (ParseException ex) {
			return new ValidationErrorEntry("validation.format", getFormat());
		}
		// Both bounds are inclusive: a value equal to MIN_DATE or MAX_DATE passes.
		if (date.compareTo(Constants.MIN_DATE) < 0
				|| date.compareTo(Constants.MAX_DATE) > 0) {
			// The limits in the message are formatted as year-month-day only, without the time.
			return new ValidationErrorEntry("validation.limit.date",
					InstanceDate.FORMAT_YMD.format(Constants.MIN_DATE),
					InstanceDate.FORMAT_YMD.format(Constants.MAX_DATE));
		}
		return null;
	}

	@Override
	public BasicDetail getDetail() {
		return (BasicDetail) super.getDetail();
	}

	@XmlElement
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTimeFieldName() {
		// Same pattern as the date field name but with ".time", e.g. "data[3].time" for number 3.
		return String.format(TIME_FIELD_PATTERN, getProcessDataDefinitionNumber());
	}

	public String getFormat() {
		// Supplies the argument for the "validation.format" message, so that message gets an empty
		// string.
		return "";
	}

	/**
	 * 存在しない時 (2月30日など) は、パースエラー。
	 */
	private Timestamp stringToDate() throws ParseException {
		// 文字列を結合して再パースをかける
		String text = getInput() + " " + time;
		// 各フィールドの最大フィールド値を超えた場合は
		// SimpleDateFormat#setLenient()の値がtrueなら繰り上がりで処理される（2/30→3/1）
		// SimpleDateFormat#setLenient()の値がfalseならパースエラーが発生する。
		Calendar calendar = new GregorianCalendar();
		calendar.setLenient(false);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		format.setCalendar(calendar);
		// The returned Date is ignored; the result is read back from the calendar attached to the
		// format, which holds the parsed fields in the default time zone.
		format.parse(text);
		return new Timestamp(calendar.getTimeInMillis());
	}

	/**
	 * 分解した日付けをフォーマッタを使ってまとめる。
	 * 
	 * @param datetime
	 *            日付け情報
	 */
	private void dateToString(Timestamp datetime) {
		// The date and time formatters from InstanceDatetime produce the two strings that
		// stringToDate later joins with a single space.
		setInput(InstanceDatetime.DATE_FOMRAT.format(datetime));
		time = InstanceDatetime.TIME_FOMRAT.format(datetime);
	}
}
