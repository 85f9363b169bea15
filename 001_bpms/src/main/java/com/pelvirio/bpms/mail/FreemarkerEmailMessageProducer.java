package com.pelvirio.bpms.mail;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Builds mails from FreeMarker templates. A rendered template is a mail in short: header lines
 * ("Subject: ...", and "To:", "Cc:", "Bcc:", "From:" with comma-separated addresses), an empty
 * line, then the body. Without a From header the mail is sent from fromAddress.
 * <p>
 * Templates are read from the classpath as mail/&lt;code&gt;.ftl in UTF-8. FreeMarker looks for
 * the locale first, then its language, then the plain name: for ja_JP, mail/&lt;code&gt;_ja_JP.ftl,
 * mail/&lt;code&gt;_ja.ftl, mail/&lt;code&gt;.ftl.
 */
public class FreemarkerEmailMessageProducer implements EmailMessageProducer {

	private static final String TEMPLATE_DIR = "/mail";
	private static final String TEMPLATE_SUFFIX = ".ftl";

	private final Configuration configuration = new Configuration();

	private String fromAddress;

	public FreemarkerEmailMessageProducer() {
		configuration.setClassForTemplateLoading(FreemarkerEmailMessageProducer.class, TEMPLATE_DIR);
		configuration.setDefaultEncoding("UTF-8");
	}

	@Override
	public EmailMessage produce(String mailTemplateCode, Locale mailTemplateLocale, MailFormat mailFormat,
			Map<String, Object> map) throws EmailBuildException {
		Template template;
		try {
			template = configuration.getTemplate(mailTemplateCode + TEMPLATE_SUFFIX, mailTemplateLocale);
		} catch (IOException e) {
			throw new EmailBuildException("cannot read mail template " + mailTemplateCode, e);
		}
		return build(template, mailFormat, map);
	}

	/**
	 * Here the first argument is the template text itself, as the mail event of a process model
	 * holds it, and the mail is plain text.
	 */
	@Override
	public EmailMessage produce(String mailTemplateCode, Map<String, Object> map) throws EmailBuildException {
		Template template;
		try {
			template = new Template("mail", new StringReader(mailTemplateCode), configuration);
		} catch (IOException e) {
			throw new EmailBuildException(e).withMailSource(mailTemplateCode);
		}
		return build(template, MailFormat.PLAIN, map);
	}

	private EmailMessage build(Template template, MailFormat mailFormat, Map<String, Object> map)
			throws EmailBuildException {
		StringWriter writer = new StringWriter();
		try {
			template.process(map, writer);
		} catch (TemplateException e) {
			throw new EmailBuildException(e).withMailSource(writer.toString());
		} catch (IOException e) {
			throw new EmailBuildException(e).withMailSource(writer.toString());
		}
		String source = writer.toString();

		Map<String, String> headers = new HashMap<String, String>();
		StringBuilder body = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new StringReader(source));
			String line;
			while ((line = reader.readLine()) != null && line.length() != 0) {
				MailUtils.parseHeader(headers, line);
			}
			while ((line = reader.readLine()) != null) {
				body.append(line).append('\n');
			}
		} catch (ParseException e) {
			throw new EmailBuildException(e).withMailSource(source);
		} catch (IOException e) {
			throw new EmailBuildException(e).withMailSource(source);
		}

		EmailMessage message = new EmailMessage();
		message.setMailSource(source);
		message.setSubject(headers.get("Subject"));
		message.setBody(body.toString());
		if (mailFormat == MailFormat.HTML) {
			message.setHtmlBody(body.toString());
		}
		String from = StringUtils.defaultIfBlank(headers.get("From"), fromAddress);
		if (from != null) {
			message.setFrom(new EmailAddress(null, from.trim()));
		}
		addRecipients(message, headers.get("To"), EmailAddressType.To);
		addRecipients(message, headers.get("Cc"), EmailAddressType.Cc);
		addRecipients(message, headers.get("Bcc"), EmailAddressType.Bcc);
		return message;
	}

	private void addRecipients(EmailMessage message, String header, EmailAddressType addressType) {
		if (header != null) {
			for (EmailAddress address : MailUtils.parseAddresses(header, addressType)) {
				message.addRecipient(address);
			}
		}
	}

	/**
	 * The sender of mails whose template names none.
	 */
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}
}
