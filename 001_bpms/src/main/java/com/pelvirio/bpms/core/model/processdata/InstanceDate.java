/*
 * Persists a java.sql.Date whose meaningful fields depend on the definition's sub-type:
 * year-month-day, year-month, month-day or year. Views and mail text use the sub-type's pattern
 * from FORMAT_MAP. setInitValue evaluates the initial-value expression against the process
 * instance through ognlExecuter. It then fixes the fields the sub-type leaves out before storing
 * the result.
 */
package com.pelvirio.bpms.core.model.processdata;

import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.formdata.DataDate;

import java.sql.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Entity
@Table(name = "process_data_instance_date")
public class InstanceDate extends ProcessDataInstance<Date, DataDate> {
	private static final Log log = LogFactory.getLog(InstanceDate.class);

	@Column
	private Date value = null;

	public static final String FORMAT_STRING_YMD = "yyyy-MM-dd";
	/**
	 * FastDateFormat instances are thread-safe, so shared static formatters can be used, with
	 * English locale.
	 */
	public static FastDateFormat FORMAT_YMD = FastDateFormat.getInstance(FORMAT_STRING_YMD, Locale.ENGLISH);

	public static final String FORMAT_STRING_MD = "MM-dd";
	public static FastDateFormat FORMAT_MD = FastDateFormat.getInstance(FORMAT_STRING_MD, Locale.ENGLISH);

	public static final String FORMAT_STRING_YM = "yyyy-MM";
	public static FastDateFormat FORMAT_YM = FastDateFormat.getInstance(FORMAT_STRING_YM, Locale.ENGLISH);

	public static final String FORMAT_STRING_Y = "yyyy";
	public static FastDateFormat FORMAT_Y = FastDateFormat.getInstance(FORMAT_STRING_Y, Locale.ENGLISH);

	/**
	 * Looked up by the definition's sub-type in getValueForView.
	 */
	public static Map<ProcessDataDefinition.SubType, FastDateFormat> FORMAT_MAP = new EnumMap<ProcessDataDefinition.SubType, FastDateFormat>(ProcessDataDefinition.SubType.class);

	static {
		FORMAT_MAP.put(ProcessDataDefinition.SubType.DATE_YMD, FORMAT_YMD);
		FORMAT_MAP.put(ProcessDataDefinition.SubType.DATE_YM, FORMAT_YM);
		FORMAT_MAP.put(ProcessDataDefinition.SubType.DATE_MD, FORMAT_MD);
		FORMAT_MAP.put(ProcessDataDefinition.SubType.DATE_Y, FORMAT_Y);
	}

	// DATE_MD の年の初期値には DEFAULT_YEAR (うるう年)を使う
	public static final int DEFAULT_YEAR = 2000;
	/**
	 * Zero is January because these month numbers are Calendar's zero-based ones.
	 */
	public static final int DEFAULT_MONTH = 0;
	public static final int DEFAULT_DATE = 1;

	@Override
	public Date getValue() {
		return value;
	}

	@Override
	public void setValue(Date value) {
		this.value = value; // mutable
	}

	@Override
	public Object getValueForView() {
		if (value != null) {
			// A DATE_YM value shows only "yyyy-MM", and the stored day of 1 is hidden.
			return FORMAT_MAP.get(getProcessDataDefinition().getSubType()).format(value);
		} else {
			return null;
		}
	}

	@Override
	public String getValueForMail() {
		if (getValueForView() != null) {
			return getValueForView().toString();
		} else {
			return null;
		}
	}

	@Override
	public void setInitValue(String initValue, ProcessInstance processInstance) {
		// 初期値の解析は java.util.Date とする
		if (initValue == null) {
			value = null;
			return;
		}
		// initValue is an expression, not a literal date. A null result clears the value.
		java.util.Date timestamp = ognlExecuter.getValue(initValue, processInstance, java.util.Date.class);
		if (timestamp == null) {
			value = null;
			return;
		}
		// Fixed fields keep the unshown parts uniform. DATE_YM gets day 1, DATE_MD gets year 2000,
		// and DATE_Y gets January 1. DATE_YMD is stored as evaluated.
		switch (getSubType()) {
		case DATE_YM:
			timestamp = DateUtils.setDays(timestamp, DEFAULT_DATE);
			break;
		case DATE_MD:
			timestamp = DateUtils.setYears(timestamp, DEFAULT_YEAR);
			break;
		case DATE_Y:
			timestamp = DateUtils.setMonths(timestamp, DEFAULT_MONTH);
			timestamp = DateUtils.setDays(timestamp, DEFAULT_DATE);
			break;
		default:
			break;
		}
		// Copies the milliseconds into a new java.sql.Date rather than keeping the evaluated
		// object.
		this.value = new Date(timestamp.getTime());
	}

}
