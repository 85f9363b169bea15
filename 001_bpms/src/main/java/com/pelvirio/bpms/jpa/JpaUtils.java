/*
 * Escapes a LIKE pattern so text matches literally, e.g. a%_b becomes a\%\_b; backslashes are
 * escaped first so the added escapes are not doubled.
 */
package com.pelvirio.bpms.jpa;

import java.util.regex.Matcher;

public class JpaUtils {

	public static String encodeLikeExpression(String str) {
		str = str.replaceAll("\\\\", Matcher.quoteReplacement("\\\\"));
		str = str.replaceAll("%", Matcher.quoteReplacement("\\%"));
		str = str.replaceAll("_", Matcher.quoteReplacement("\\_"));
		return str;
	}
}
