/*
 * Carries one outgoing mail: the sender, an optional reply-to, a set of recipients and
 * attachments, a subject, a plain body and an optional HTML body. It also holds delivery
 * bookkeeping (success flag, attempt count, send and sent dates) and a mailSource tag.
 * DefaultEmailService.enqueue calls validate before it stores the message. Validate checks the
 * content and every address and turns each failure into an EmailBuildException that carries
 * mailSource and a message key. toString gives a compact summary for logs.
 */
package com.pelvirio.bpms.mail;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.mail.internet.AddressException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Properties of an outgoing mail together with its sending status.
 */
public class EmailMessage extends AbstractIdentityObject<Long> implements Serializable {

	private static final Logger logger = LoggerFactory.getLogger(EmailMessage.class);
	/**
	 * EmailAddress does not override equals or hashCode, so this set drops only the same instance
	 * added twice; two separate objects with the same address are both kept and both validated.
	 */
	private Set<EmailAddress> recipients = new HashSet<EmailAddress>();
	private Set<EmailMessageAttachment> attachments = new HashSet<EmailMessageAttachment>();
	private EmailAddress from;
	private EmailAddress replyTo;
	private String subject;
	private String body;
	/**
	 * Null for a plain-text mail; otherwise sent with body as its plain-text alternative.
	 */
	private String htmlBody;
	private boolean succeeded;
	private int sendAttemptCount;
	private Date sendDate;
	private Date sentDate;
	/**
	 * Copied into every EmailBuildException that validate throws.
	 */
	private String mailSource;

	public void addRecipient(EmailAddress address) {
		recipients.add(address);
	}

	public void addAttachment(EmailMessageAttachment attachment) {
		this.attachments.add(attachment);
	}

	/**
	 * Missing subject and body, empty recipients or an invalid address will
	 * throw an exception
	 *
	 * @throws EmailBuildException
	 */
	public void validate() throws EmailBuildException {

		// If only one of subject and body is blank, the message gets a warning but still passes.
		// For example, a blank subject with a non-blank body logs here and goes on to the
		// recipient check.
		if (!StringUtils.hasText(subject) || !StringUtils.hasText(body)) {
			if (logger.isWarnEnabled()) {
				logger.warn("Subject or Body is missing " + ToStringBuilder.reflectionToString(this));
			}
		}
		// Only when both are blank does validation fail; hasText counts null, empty and
		// whitespace-only strings as blank.
		if (!StringUtils.hasText(subject) && !StringUtils.hasText(body)) {
			if (logger.isErrorEnabled()) {
				logger.error("Subject and Body is missing " + ToStringBuilder.reflectionToString(this));
			}
			throw new EmailBuildException("Subject and Body is missing").withMailSource(getMailSource())
					.withMessageKey("message.mail.NoSubjectBody");
		}
		// CollectionUtils.isEmpty also treats a null set, which setRecipients(null) can leave, as
		// empty.
		if (CollectionUtils.isEmpty(recipients)) {
			throw new EmailBuildException("no recipients").withMailSource(getMailSource())
					.withMessageKey("message.mail.NoRecipients");
		}
		// from must be set before validate is called; a null sender throws NullPointerException
		// here rather than EmailBuildException.
		try {
			this.from.validate();
			if (this.replyTo != null) {
				this.replyTo.validate();
			}
			// Stops at the first invalid recipient in set iteration order, and a HashSet gives no
			// fixed order.
			for (EmailAddress to : this.recipients) {
				to.validate();
			}
		} catch (AddressException e) {
			// Sender, reply-to and recipient failures all map to the same message key, with the
			// parser's exception kept as the cause.
			throw new EmailBuildException(e).withMailSource(getMailSource()).withMessageKey("message.mail.InvalidAddress");
		}
	}

	/**
	 * Recipients are shown with EmailAddress.toString; the body, dates and attachments are left
	 * out.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[id: " + id + "]");
		if (subject != null) {
			builder.append("[Subject: " + this.subject + "]");
		}
		if (from != null) {
			builder.append("[From: " + this.from + "]");
		}
		if (recipients != null) {
			builder.append("[Recepients:");
			for (EmailAddress address : recipients) {
				builder.append(" ");
				builder.append(address);
			}
			builder.append("]");
		}
		builder.append("[succeeded: " + succeeded + "]");
		builder.append("[attempt: " + sendAttemptCount + "]");
		return builder.toString();
	}

	public Set<EmailAddress> getRecipients() {
		return recipients;
	}

	public void setRecipients(Set<EmailAddress> recipients) {
		this.recipients = recipients;
	}

	public Set<EmailMessageAttachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(Set<EmailMessageAttachment> attachments) {
		this.attachments = attachments;
	}

	public EmailAddress getFrom() {
		return from;
	}

	public void setFrom(EmailAddress from) {
		this.from = from;
	}

	public EmailAddress getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(EmailAddress replyTo) {
		this.replyTo = replyTo;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getHtmlBody() {
		return htmlBody;
	}

	public void setHtmlBody(String htmlBody) {
		this.htmlBody = htmlBody;
	}

	public boolean isSucceeded() {
		return succeeded;
	}

	public void setSucceeded(boolean succeeded) {
		this.succeeded = succeeded;
	}

	public int getSendAttemptCount() {
		return sendAttemptCount;
	}

	public void setSendAttemptCount(int sendAttemptCount) {
		this.sendAttemptCount = sendAttemptCount;
	}

	public Date getSendDate() {
		return sendDate;
	}

	public void setSendDate(Date sendDate) {
		this.sendDate = sendDate;
	}

	public Date getSentDate() {
		return sentDate;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}

	/**
	 * @param mailSource
	 *            the mailSource to set
	 */
	public void setMailSource(String mailSource) {
		this.mailSource = mailSource;
	}

	/**
	 * @return the mailSource
	 */
	public String getMailSource() {
		return mailSource;
	}

}
