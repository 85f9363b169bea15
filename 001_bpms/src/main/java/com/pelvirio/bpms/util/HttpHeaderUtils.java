package com.pelvirio.bpms.util;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpHeaderUtils {

	private static final Pattern MSIE_VERSION = Pattern.compile("MSIE (\\d+)");

	/**
	 * The characters RFC 5987 allows unencoded in an ext-value besides letters and digits.
	 */
	private static final String ATTR_CHARS = "!#$&+-.^_`|~";

	/**
	 * Builds an attachment Content-Disposition value for the file name.
	 * <p>
	 * Internet Explorer 8 and older ("MSIE 5" to "MSIE 8" in the user agent) do not read
	 * filename*; they take the plain filename parameter and decode percent-escaped UTF-8 in it.
	 * Every other browser, and a request without a user agent, gets an ASCII filename (non-ASCII
	 * characters, quotes and backslashes replaced by '_') for browsers that lack RFC 5987, followed
	 * by filename*=UTF-8''..., which the others prefer. The locale plays no part: both forms carry
	 * UTF-8, whatever the user's language.
	 */
	public static String createContentDisposition(String userAgent, Locale locale, String fileName) {
		String encoded = encode(fileName);
		if (userAgent != null) {
			Matcher m = MSIE_VERSION.matcher(userAgent);
			if (m.find() && Integer.parseInt(m.group(1)) <= 8) {
				return "attachment; filename=\"" + encoded + "\"";
			}
		}
		StringBuilder ascii = new StringBuilder(fileName.length());
		for (int i = 0; i < fileName.length(); i++) {
			char c = fileName.charAt(i);
			ascii.append((c < 0x20 || c > 0x7e || c == '"' || c == '\\') ? '_' : c);
		}
		return "attachment; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded;
	}

	/**
	 * Percent-encodes the UTF-8 bytes of every character outside RFC 5987's attr-char, so a space
	 * becomes %20 (never '+').
	 */
	private static String encode(String fileName) {
		byte[] bytes;
		try {
			bytes = fileName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		StringBuilder sb = new StringBuilder(bytes.length * 3);
		for (byte b : bytes) {
			int c = b & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| ATTR_CHARS.indexOf(c) >= 0) {
				sb.append((char) c);
			} else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
			}
		}
		return sb.toString();
	}
}
