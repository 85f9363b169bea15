/*
 * Formats a Date as text using a caller-supplied pattern through commons-lang FastDateFormat.
 */
package com.pelvirio.bpms.core.el.method;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class DateMethod
{
	public static String format(Date object, String dateFormatPattern)
	{
		// FastDateFormat is thread-safe and caches instances by pattern, so repeated calls can
		// reuse one formatter.
		return FastDateFormat.getInstance(dateFormatPattern).format(object);
	}
}
