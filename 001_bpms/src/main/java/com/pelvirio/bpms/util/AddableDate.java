package com.pelvirio.bpms.util;

import java.sql.Date;
import java.util.Calendar;

import org.apache.commons.lang.time.DateUtils;

/**
 * A day, held as local midnight like every java.sql.Date. Every method returns a new instance, so
 * this one is left unchanged; the searches read such a value as the whole day.
 */
public class AddableDate extends Date {

	public AddableDate(long time) {
		super(DateUtils.truncate(new java.util.Date(time), Calendar.DATE).getTime());
	}

	public AddableDate addDays(int amount) {
		return new AddableDate(DateUtils.addDays(this, amount).getTime());
	}

	/**
	 * Adding one month to Jan 31 gives the last day of February.
	 */
	public AddableDate addMonths(int amount) {
		return new AddableDate(DateUtils.addMonths(this, amount).getTime());
	}

	public AddableDate getFirstTimeInMonth() {
		return new AddableDate(DateUtils.truncate(this, Calendar.MONTH).getTime());
	}

	/**
	 * The last day of this month. A date carries no time of day, so a search that ends on it
	 * includes that whole day.
	 */
	public AddableDate getLastTimeInMonth() {
		return getFirstTimeInMonth().addMonths(1).addDays(-1);
	}
}
