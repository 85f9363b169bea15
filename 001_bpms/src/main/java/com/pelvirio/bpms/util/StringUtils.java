package com.pelvirio.bpms.util;

public class StringUtils {

	/**
	 * A null text gives null. The text is parsed as is, so call this only after validation has
	 * accepted it; text that is not a long throws NumberFormatException.
	 */
	public static Long asLong(String text) {
		return (text == null) ? null : Long.valueOf(text);
	}

	/**
	 * True when the text holds no line break (CR or LF). A null text counts as a single line.
	 */
	public static boolean isSingleLine(String text) {
		return text == null || (text.indexOf('\n') < 0 && text.indexOf('\r') < 0);
	}

	/**
	 * Turns CRLF and lone CR into LF, so "a\r\nb\rc" becomes "a\nb\nc". A null text gives null.
	 */
	public static String unifyNewLine(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("\r\n", "\n").replace('\r', '\n');
	}
}
