package com.pelvirio.bpms.mail;

import java.util.List;

import javax.mail.internet.MimeMessage;

/**
 * Works the queue that an EmailService fills: run sends what is still unsent, so it can be run by
 * a timer or on request.
 */
public interface EmailQueueWorker extends Runnable {

	/**
	 * The queued messages still to be sent; nothing is sent.
	 */
	public List<MimeMessage> findUnsent();

	/**
	 * Empties the queue and returns the number of messages removed.
	 */
	public Integer removeAll();

}
