package com.pelvirio.bpms.mail;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DefaultEmailService implements EmailService {
	private static final Log log = LogFactory.getLog(DefaultEmailService.class);

	@Autowired
	private EmailMessageDao emailMessageDao;

	/**
	 * Validation runs before insert, so a message that throws EmailBuildException is never stored.
	 */
	@Override
	public void enqueue(EmailMessage message) throws EmailBuildException {
		// Validate subject, body and addresses
		message.validate();
		// Store the message for later sending
		emailMessageDao.insert(message);
	}
}
