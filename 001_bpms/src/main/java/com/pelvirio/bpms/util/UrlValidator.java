package com.pelvirio.bpms.util;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlValidator {

	/**
	 * True for an http or https URL with a host, once surrounding blanks are trimmed. Null and any
	 * other scheme give false.
	 */
	public static boolean validate(String url) {
		if (url == null) {
			return false;
		}
		try {
			URL parsed = new URL(url.trim());
			String protocol = parsed.getProtocol();
			return ("http".equals(protocol) || "https".equals(protocol)) && parsed.getHost().length() > 0;
		} catch (MalformedURLException e) {
			return false;
		}
	}
}
