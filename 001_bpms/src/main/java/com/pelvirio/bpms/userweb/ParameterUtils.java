/*
 * Reads single values from a request parameter map whose values are String arrays.
 */
package com.pelvirio.bpms.userweb;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParameterUtils {

	private static final Logger log = LoggerFactory.getLogger(ParameterUtils.class);

	/**
	 * Only a String[] value counts, so {"id": ["5","7"]} gives "5", while a plain String, a
	 * missing key or an empty array gives null.
	 */
	public static String getFirst(Map<String, Object> map, String key) {
		if (!map.containsKey(key)) {
			return null;
		}
		Object obj = map.get(key);
		if (!(obj instanceof String[])) {
			return null;
		}
		String[] values = (String[]) obj;
		if (values.length == 0) {
			return null;
		}
		return values[0];
	}

	public static Long getFirstAsLong(Map<String, Object> map, String key) {
		String value = null;
		// value is declared outside the try so that an unparsable input such as "abc" can be
		// logged before null is returned.
		try {
			value = getFirst(map, key);
			if (value == null) {
				return null;
			}
			return Long.valueOf(value);
		} catch (NumberFormatException e) {
			log.info("invalid long value: " + value);
			return null;
		}
	}

}
