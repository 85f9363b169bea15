/*
 * Converts license values between text and typed objects, choosing the type from the key's suffix:
 * Date, Time, Num, or plain string otherwise. toObjectMap runs on the parsed key text, and
 * toStringMap goes the other way.
 */
package com.pelvirio.bpms.core.license;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class TypeConverter {
	private static final String dateFormatString = "yyyy/MM/dd'T'HH:mm";

	public static Map<String, Object> toObjectMap(
			Map<String, String> stringMap) throws ParseException {
		Map<String, Object> objectMap = new HashMap<String, Object>();

		for (Map.Entry<String, String> entry : stringMap.entrySet()) {

			objectMap.put(entry.getKey(),
					toObject(entry.getKey(), entry.getValue()));
		}
		return objectMap;
	}

	public static Map<String, String> toStringMap(
			Map<String, Object> objectMap) {
		Map<String, String> stringMap = new HashMap<String, String>();

		for (Map.Entry<String, Object> entry : objectMap.entrySet()) {

			stringMap.put(entry.getKey(),
					toString(entry.getKey(), entry.getValue()));
		}
		return stringMap;
	}
	private static final FastDateFormat dateFormat = FastDateFormat.getInstance(
			dateFormatString, Locale.US);

	static Object toObject(String key, String value) throws ParseException {
		// A key ending in "Date" is parsed as yyyy/MM/ddTHH:mm in the default time zone; this
		// check comes before Time and Num.
		if (key.endsWith("Date"))
			return new SimpleDateFormat(dateFormatString).parse(value);
		if (key.endsWith("Time")) {
			Date date = new Date();
			// A key ending in "Time" holds epoch milliseconds as a long; a non-number throws
			// NumberFormatException.
			date.setTime(Long.parseLong(value));
			return date;
		}
		if (key.endsWith("Num")) {
			// A key ending in "Num" becomes an Integer, so "50" gives 50 and "x" throws
			// NumberFormatException.
			return Integer.valueOf(value);
		}
		return value;
	}

	static String toString(String key, Object object) {

		if (object instanceof Date) {
			// Every Date, including one built from a Time key, is written in the date pattern with
			// the US locale, not as milliseconds.
			return dateFormat.format((Date) object);
		}
		return object.toString();
	}
}
