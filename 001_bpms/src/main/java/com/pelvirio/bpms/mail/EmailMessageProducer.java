/*
 * Contract for building an EmailMessage from a template code and a value map, optionally with an
 * explicit locale and mail format.
 */
package com.pelvirio.bpms.mail;

import java.util.Locale;
import java.util.Map;

/**
 * メールメッセージを生成する。
 *
 */
public interface EmailMessageProducer {

	public EmailMessage produce(String mailTemplateCode,
			Locale mailTemplateLocale, MailFormat mailFormat,
			Map<String, Object> map) throws EmailBuildException;

	public EmailMessage produce(String mailTemplateCode, Map<String, Object> map)
			throws EmailBuildException;

}
