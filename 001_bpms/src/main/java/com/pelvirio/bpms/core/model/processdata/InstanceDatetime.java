/*
 * Persists a Timestamp and renders it as "yyyy-MM-dd HH:mm" for both views and mail text.
 * setInitValue evaluates the initial-value expression against the process instance through
 * ognlExecuter. A null input or null result clears the value; otherwise the result is stored as a
 * new Timestamp.
 */
package com.pelvirio.bpms.core.model.processdata;

import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.formdata.DataDatetime;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Entity
@Table(name = "process_data_instance_datetime")
public class InstanceDatetime extends ProcessDataInstance<Timestamp, DataDatetime> {
	private static final Log log = LogFactory.getLog(InstanceDatetime.class);

	@Column
	private Timestamp value = null;

	/**
	 * Minute precision: seconds and milliseconds are not shown.
	 */
	public static final String FORMAT_STRING = "yyyy-MM-dd HH:mm";
	public static FastDateFormat FORMAT = FastDateFormat.getInstance(FORMAT_STRING, Locale.ENGLISH);
	/**
	 * These split the same pattern into its date part and its time part.
	 */
	public static final String DATE_FOMRAT_STRING = "yyyy-MM-dd";
	public static FastDateFormat DATE_FOMRAT = FastDateFormat.getInstance(DATE_FOMRAT_STRING, Locale.ENGLISH);
	public static final String TIME_FOMRAT_STRING = "HH:mm";
	public static FastDateFormat TIME_FOMRAT = FastDateFormat.getInstance(TIME_FOMRAT_STRING, Locale.ENGLISH);

	@Override
	public Timestamp getValue() {
		return value;
	}

	@Override
	public void setValue(Timestamp value) {
		this.value = value; // mutable
	}

	@Override
	public Object getValueForView() {
		if (value != null) {
			return FORMAT.format(value);
		} else {
			return null;
		}
	}

	@Override
	public String getValueForMail() {
		// Mail text is the same string as the view.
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
		// initValue is an expression evaluated against the process instance, not a literal
		// timestamp.
		Date timestamp = ognlExecuter.getValue(initValue, processInstance, Date.class);
		if (timestamp == null) {
			value = null;
			return;
		}
		// Copies the milliseconds, so nanoseconds beyond them are zero.
		value = new Timestamp(timestamp.getTime());
	}

}
