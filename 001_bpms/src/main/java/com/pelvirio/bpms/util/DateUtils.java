package com.pelvirio.bpms.util;

import java.util.Date;

public class DateUtils {

	/**
	 * True when the date falls on the current day in the JVM's default time zone.
	 */
	public static boolean isToday(Date date) {
		return org.apache.commons.lang.time.DateUtils.isSameDay(date, new Date());
	}
}
