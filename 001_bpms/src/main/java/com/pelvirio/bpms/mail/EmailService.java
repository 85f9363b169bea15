package com.pelvirio.bpms.mail;

/**
 * enqueue stores without sending; DefaultEmailService validates first, so invalid messages throw.
 */
public interface EmailService {

	/**
	 * Enqueue email message for later sending
	 */
	public void enqueue(EmailMessage message) throws EmailBuildException;

}
