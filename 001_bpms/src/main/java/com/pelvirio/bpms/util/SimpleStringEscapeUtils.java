package com.pelvirio.bpms.util;

/**
 * Escapes only the characters that HTML markup gives a meaning to. Unlike commons-lang's
 * escapeHtml, other characters such as Japanese text are kept as they are.
 */
public class SimpleStringEscapeUtils {

	/**
	 * &amp;, &lt;, &gt;, &quot; and ' become entities, so the text is safe both as element content
	 * and inside a quoted attribute. A null text gives null.
	 */
	public static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
