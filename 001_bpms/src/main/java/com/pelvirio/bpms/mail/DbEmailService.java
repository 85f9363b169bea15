/*
 * Queues outgoing email as stored MIME bytes and sends them later. enqueue validates an
 * EmailMessage, builds a MimeMessage from it, serializes the message and persists the bytes
 * through the DAO. run, which is synchronized, first copies the SMTP fields onto the sender when
 * it is a JavaMailSenderImpl, then reparses each unsent stored message, sends it, and saves the
 * outcome with an incremented attempt count. findUnsent returns the same pending messages parsed
 * but unsent, and removeAll clears the store.
 */
package com.pelvirio.bpms.mail;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.MailParseException;
import org.springframework.mail.MailPreparationException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.transaction.annotation.Transactional;

public class DbEmailService implements EmailService, EmailQueueWorker {
	private static final Log log = LogFactory.getLog(DbEmailService.class);

	@Autowired
	private JavaMailSender javaMailSender;

	@Autowired
	private EncodedEmailMessageDao encodedEmailMessageDao;

	private String smtpHost;
	/**
	 * A value of zero or below is replaced by 25 on the next run.
	 */
	private int smtpPort;
	/**
	 * When false, run clears the sender's username and password, so the username and password
	 * fields are ignored.
	 */
	private boolean smtpAuth = false;
	private String username;
	private String password;
	private boolean starttls = false;
	/**
	 * Handed to the DAO each time unsent messages are selected, by both run and findUnsent.
	 */
	private int attemptCount = 1;

	/**
	 * put the mail message to DB queue.
	 */
	@Override
	@Transactional
	public void enqueue(EmailMessage emailMessage) throws EmailBuildException {
		// Validate the message before doing anything
		emailMessage.validate();

		// Create a MimeMessage from the email message
		MimeMessage mimeMessage = javaMailSender.createMimeMessage();

		// Fill the mime message with the information from our email message
		prepareMimeMessage(mimeMessage, emailMessage);

		// Encode the email message
		try {
			// The serialized bytes are all that is stored, so every header and part must be set
			// before writeTo; run later rebuilds the message from exactly these bytes.
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			mimeMessage.writeTo(output);
			EncodedEmailMessage encodedEmailMessage = new EncodedEmailMessage(output.toByteArray());
			// Save the message to the database
			encodedEmailMessageDao.persist(encodedEmailMessage);
		} catch (MessagingException e) {
			throw new EmailBuildException(e);
		} catch (IOException e) {
			throw new EmailBuildException(e);
		}
	}

	private void prepareMimeMessage(MimeMessage mimeMessage, EmailMessage emailMessage) {
		try {
			// getAddress turns a malformed address into the runtime MailParseException instead of
			// a checked exception.
			mimeMessage.setFrom(getAddress(emailMessage.getFrom()));
			setRecipients(mimeMessage, emailMessage);
			mimeMessage.setSubject(emailMessage.getSubject(), "UTF-8");
			// Reply-To is written only when one is given; otherwise no Reply-To header is set.
			if (emailMessage.getReplyTo() != null) {
				mimeMessage.setReplyTo(new InternetAddress[] { getAddress(emailMessage.getReplyTo()) });
			}

			// With an HTML body the tree is mixed[alternative[text/plain, text/html],
			// attachments...]; without one it is mixed[text/plain, attachments...].
			Multipart containerMultiPart = new MimeMultipart("mixed");

			// Prepare the message body
			if (emailMessage.getHtmlBody() == null) {
				// No-HTML version of the email message
				BodyPart bodyPart = new MimeBodyPart();
				bodyPart.setContent(emailMessage.getBody(), "text/plain; charset=UTF-8");
				containerMultiPart.addBodyPart(bodyPart);
			} else {
				// The plain part is added before the HTML part, so the HTML version comes last in
				// the alternative group.
				Multipart alternativeMultiPart = new MimeMultipart("alternative");
				BodyPart bodyPart = new MimeBodyPart();
				bodyPart.setContent(emailMessage.getBody(), "text/plain; charset=UTF-8");
				alternativeMultiPart.addBodyPart(bodyPart);

				bodyPart = new MimeBodyPart();
				bodyPart.setContent(emailMessage.getHtmlBody(), "text/html; charset=UTF-8");
				alternativeMultiPart.addBodyPart(bodyPart);

				BodyPart alternativeMultiPartBody = new MimeBodyPart();
				alternativeMultiPartBody.setContent(alternativeMultiPart);
				containerMultiPart.addBodyPart(alternativeMultiPartBody);
			}

			// Add attachments
			for (EmailMessageAttachment attachment : emailMessage.getAttachments()) {
				BodyPart attachmentBodyPart = new MimeBodyPart();
				// Each getInputStream call wraps the attachment bytes in a new stream, so the
				// content can be read again on every serialization.
				DataSource dataSource = new DataSource() {
					@Override
					public String getContentType() {
						return attachment.getMimeType();
					}

					@Override
					public InputStream getInputStream() {
						return new ByteArrayInputStream(attachment.getContent());
					}

					@Override
					public String getName() {
						return attachment.getFileName();
					}

					@Override
					public OutputStream getOutputStream() {
						// Writes go to a fresh buffer that is discarded, so the attachment's
						// content is never changed through this data source.
						return new ByteArrayOutputStream();
					}
				};
				attachmentBodyPart.setDataHandler(new DataHandler(dataSource));
				String filename;
				try {
					// B-encoding lets non-ASCII file names travel in the header. A name that is
					// all ASCII comes back unchanged, and the raw name is used if the charset is
					// unsupported.
					filename = MimeUtility.encodeText(attachment.getFileName(), "UTF-8", "B");
				} catch (UnsupportedEncodingException e) {
					filename = attachment.getFileName();
				}
				attachmentBodyPart.setFileName(filename);
				containerMultiPart.addBodyPart(attachmentBodyPart);
			}

			// Add the root container multi part to the message
			mimeMessage.setContent(containerMultiPart);
		} catch (final MessagingException me) {
			// Checked mail errors leave this method as Spring's unchecked
			// MailPreparationException.
			throw new MailPreparationException(me);
		}
	}

	private void setRecipients(MimeMessage mimeMessage, EmailMessage emailMessage) {
		try {
			for (EmailAddress emailAddress : emailMessage.getRecipients()) {
				Message.RecipientType recipientType = resolveType(emailAddress.getAddressType());
				// Recipients are added in list order, each under the header that matches its own
				// type.
				mimeMessage.addRecipient(recipientType, getAddress(emailAddress));
			}
		} catch (final AddressException ae) {
			throw new MailParseException(ae);
		} catch (final MessagingException me) {
			throw new MailPreparationException(me);
		}
	}

	private Message.RecipientType resolveType(EmailAddressType addressType) {
		switch (addressType) {
		case To:
			return javax.mail.Message.RecipientType.TO;
		case Cc:
			return javax.mail.Message.RecipientType.CC;
		case Bcc:
			return javax.mail.Message.RecipientType.BCC;
		default:
			// Reached only for an enum constant other than To, Cc or Bcc. A null type fails in the
			// switch itself, before this line.
			throw new MailPreparationException("Unknown recipient type");
		}
	}

	private InternetAddress getAddress(EmailAddress emailAddress) {
		try {
			return new InternetAddress(emailAddress.getEmailAddress());
		} catch (final AddressException ae) {
			throw new MailParseException(ae);
		}
	}

	/**
	 * sends the queued messages that are still unsent.
	 */
	@Override
	@Transactional
	public synchronized void run() {
		// The settings are reapplied on every run, so setter changes take effect at the next run.
		// Any other JavaMailSender keeps its own configuration.
		if (javaMailSender instanceof JavaMailSenderImpl) {
			// The default is written back to the field. For example, a port of 0 becomes 25 and
			// stays 25 afterwards.
			if (smtpPort <= 0) {
				smtpPort = 25;
			}
			JavaMailSenderImpl senderImpl = (JavaMailSenderImpl) javaMailSender;
			senderImpl.setHost(smtpHost);
			senderImpl.setPort(smtpPort);
			if (smtpAuth) {
				senderImpl.getJavaMailProperties().setProperty("mail.smtp.auth", "true");
				senderImpl.setUsername(username);
				senderImpl.setPassword(password);
			} else {
				senderImpl.getJavaMailProperties().setProperty("mail.smtp.auth", "false");
				senderImpl.setUsername(null);
				senderImpl.setPassword(null);
			}
			senderImpl.getJavaMailProperties().setProperty("mail.smtp.starttls.enable", Boolean.toString(starttls));
		}
		for (EncodedEmailMessage encodedEmailMessage : encodedEmailMessageDao.findUnsent(attemptCount)) {
			boolean success = false;
			try {
				MimeMessage mimeMessage = javaMailSender.createMimeMessage(encodedEmailMessage.getDataStream());
				javaMailSender.send(mimeMessage);
				success = true;
			} catch (Throwable e) {
				if (log.isWarnEnabled()) {
					log.warn(e.getMessage(), e);
					log.warn(encodedEmailMessage.getDataString());
				}
			}
			// A failed send is saved as not sent, and the attempt count grows either way.
			encodedEmailMessage.setSent(success);
			encodedEmailMessage.incrementAttemptCount();
			encodedEmailMessageDao.persist(encodedEmailMessage);
		}
	}

	@Override
	@Transactional(readOnly = true)
	public List<MimeMessage> findUnsent() {
		// Only parses the pending messages and does not send them, so no attempt counts change,
		// which fits the read-only transaction.
		List<MimeMessage> results = Lists.newArrayList();
		for (EncodedEmailMessage encodedEmailMessage : encodedEmailMessageDao.findUnsent(attemptCount)) {
			MimeMessage mimeMessage = javaMailSender.createMimeMessage(encodedEmailMessage.getDataStream());
			results.add(mimeMessage);
		}
		return results;
	}

	@Override
	@Transactional
	public Integer removeAll() {
		// Passes on whatever count the DAO reports for the removed messages.
		return encodedEmailMessageDao.removeAll();
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public void setSmtpAuth(boolean smtpAuth) {
		this.smtpAuth = smtpAuth;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setStarttls(boolean starttls) {
		this.starttls = starttls;
	}

	public void setAttemptCount(int attemptCount) {
		this.attemptCount = attemptCount;
	}

}
