/*
 * Static helpers for raw mail header text: parseHeader turns one 'Name: value' line into a map
 * entry, and parseAddresses splits a comma-separated header into addresses all tagged with the
 * given recipient type.
 */
package com.pelvirio.bpms.mail;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MailUtils {

	private static final Log log = LogFactory.getLog(MailUtils.class);
	/**
	 * Names may hold only ASCII letters, digits and hyphens.
	 */
	private static final Pattern headerPattern = Pattern
			.compile("^([a-zA-Z0-9-]+):(.*)$");

	/**
	 * メール1行を解析しヘッダMapに追加します
	 *
	 * @param headers
	 *            ヘッダ名とヘッダ値の対応表
	 * @param line
	 *            ヘッダ行
	 * @throws ParseException
	 *             ヘッダーとして解析できないエラー
	 */
	public static void parseHeader(Map<String, String> headers, String line)
			throws ParseException {
		Matcher m = headerPattern.matcher(line);

		if (m.matches() == false) {
			// The error offset is always 0, whatever part of the line failed.
			throw new ParseException("ヘッダ行として解析できません <" + line + ">", 0);
		}

		// The name group cannot hold a colon, so 'X-Time: 12:30' gives name X-Time and body
		// '12:30'.
		String name = m.group(1);
		String body = m.group(2).trim();
		if (log.isDebugEnabled()) {
			log.debug("parseHeader name<" + name + "> body<" + body + ">");
		}

		// A repeated header name overwrites the earlier value.
		headers.put(name, body);
	}

	public static Set<EmailAddress> parseAddresses(String header,
			EmailAddressType addressType) {

		Set<EmailAddress> addresses = new HashSet<EmailAddress>();

		String[] strs = header.split(",");

		for (String s : strs) {
			// Blank pieces are skipped, so 'a@x,,b@x, ' yields two addresses.
			if (s.trim().length() > 0) {
				EmailAddress addr = new EmailAddress();
				addr.setEmailAddress(s.trim());
				addr.setAddressType(addressType);
				addresses.add(addr);
			}
		}

		return addresses;
	}

}
