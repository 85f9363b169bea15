/*
 * Looks up settings from system properties or the environment and expands ${name} placeholders
 * inside a Properties set.
 */
package com.pelvirio.bpms.admin.app;

import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertyUtils {
	/**
	 * Matches a placeholder whose name is letters, digits and dots, e.g. ${qbpms.home}.
	 */
	private static final String patternString = "\\$\\{[a-zA-Z0-9\\.]+\\}";

	public static String findProperty(String key) {
		String prop;
		prop = System.getProperty(key);
		if (prop != null) {
			return prop;
		}
		return System.getenv(key);
	}

	public static String findProperty(String key, boolean nullable)
			throws PropertyNotFoundException {
		String prop;
		prop = findProperty(key);
		if (prop == null && !nullable) {
			throw new PropertyNotFoundException(key);
		}
		return prop;
	}

	public static void printSystemProperties() {
		Map<String, String> sysProperties = System.getenv();
		System.out.println("==== system properties ====");
		for (Map.Entry<String, String> e : sysProperties.entrySet()) {
			System.out.println(e.getKey() + ": " + e.getValue());
		}
	}

	public static void printProperties() {
		@SuppressWarnings("rawtypes")
		Properties properties = System.getProperties();
		System.out.println("==== properties ====");
		for (Map.Entry<Object, Object> e : properties.entrySet()) {
			System.out.println(e.getKey() + ": " + e.getValue());
		}
	}

	/**
	 * Repeats passes over every key, inherited defaults included, until a pass substitutes
	 * nothing. A reference is inlined only once its own value is free of placeholders, so with
	 * a=${b}, b=${c}, c=x, b becomes x first and a follows once b is resolved; unknown names and
	 * cycles stay as written.
	 */
	public static void processPlaceholder(Properties props) {
		Pattern pattern = Pattern.compile(patternString);
		boolean changed = true;

		while (changed) {
			changed = false;
			for (String key : props.stringPropertyNames()) {
				String value = props.getProperty(key);
				Matcher matcher = pattern.matcher(value);
				// Each replacement starts from the value read at the top, so with several
				// placeholders in one value only the last write survives this pass; the next pass
				// picks up the rest.
				while (matcher.find()) {
					String pk = matcher.group();
					pk = pk.substring(2, pk.length() - 1);

					if (props.getProperty(pk) != null) {
						String ref = props.getProperty(pk);

						if (!ref.matches(".*" + patternString + ".*")) {
							changed = true;
							String newValue = value.replaceAll(
									"\\$\\{" + pk + "\\}",
									Matcher.quoteReplacement(ref));
							props.setProperty(key, newValue);
						}
					}
				}
			}
		}
	}

}
