/*
 * Adds date arithmetic and calendar boundaries to the SQL timestamp using Commons Lang and the
 * default-zone calendar. Each method returns a new instance and keeps only millisecond precision.
 */
package com.pelvirio.bpms.util;

import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.commons.lang.time.DateUtils;

public class AddableTimestamp extends Timestamp {

	public AddableTimestamp(long time) {
		super(time);
	}

	public AddableTimestamp addHours(int hours) {
		return new AddableTimestamp(DateUtils.addHours(this, hours).getTime());
	}

	public AddableTimestamp addDays(int amount) {
		return new AddableTimestamp(DateUtils.addDays(this, amount).getTime());
	}

	public AddableTimestamp addMonths(int amount) {
		return new AddableTimestamp(DateUtils.addMonths(this, amount).getTime());
	}

	public AddableTimestamp getFirstTimeInDate() {
		return new AddableTimestamp(DateUtils.truncate(this, Calendar.DATE).getTime());

	}

	public AddableTimestamp getFirstTimeInMonth() {
		return new AddableTimestamp(DateUtils.truncate(this, Calendar.MONTH).getTime());

	}

	public AddableTimestamp getLastTimeInMonth() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(this);
		// Month plus one relies on lenient rollover: December (11) becomes 12, which is January 1
		// of the next year, at midnight.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, 1, 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// One millisecond before that midnight is the month's last instant, e.g. 23:59:59.999 on
		// the 31st.
		calendar.add(Calendar.MILLISECOND, -1);
		return new AddableTimestamp(calendar.getTimeInMillis());

	}
}
