/*
 * Keeps the mail queue in a HashMap on the heap, keyed by message id, so queued mail is lost when
 * the process ends. Messages are added with insert, and update records each send attempt and
 * success. getUnsent and getSent split the queue by the succeeded flag, and delete or deleteAll
 * remove messages. Every public method is synchronized on the instance, so the map and the id
 * counter share one lock.
 */
package com.pelvirio.bpms.mail;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * メールのキューをヒープ領域内に持つ実装クラス.<br>
 * 
 * 異常終了時などにメールが送信できない可能性あり.<br>
 */
@SuppressWarnings("deprecation")
public class HeapEmailMessageDao implements EmailMessageDao {

	// ---------------------------------------------------------------- constants

	private static final Logger log = LoggerFactory.getLogger(HeapEmailMessageDao.class);

	// ---------------------------------------------------------------- instance

	private long lastId = 0;

	/**
	 * Holds every message, sent or not, until it is deleted; the values are the caller's own
	 * objects, so their setters change queued state directly.
	 */
	private Map<Long, EmailMessage> mailQueue = new HashMap<Long, EmailMessage>();

	// ---------------------------------------------------------------- business service


	/**
	 * @see com.pelvirio.bpms.mail.EmailMessageDao#insert(com.pelvirio.bpms.mail.EmailMessage)
	 */
	public synchronized void insert(EmailMessage emailMessage) {
		// Only messages without an id take the next counter value, so the first two such inserts
		// get ids 1 and 2; a message that already has an id keeps it.
		if (emailMessage.getId() == null) {
			this.lastId++;
			emailMessage.setId(lastId);
		}
		this.mailQueue.put(emailMessage.getId(), emailMessage);

		if (log.isDebugEnabled()) {
			log.debug("insert: " + ToStringBuilder.reflectionToString(emailMessage));
		}
		if (log.isInfoEnabled()) {
			log.info("enqueue: " + emailMessage.toString());
			log.info("queue length:" + this.mailQueue.size());
		}
	}

	/**
	 * @see com.pelvirio.bpms.mail.EmailMessageDao#getUnsent()
	 */
	public synchronized List<EmailMessage> getUnsent() {

		final List<EmailMessage> messages = new ArrayList<EmailMessage>();

		// The result is a new list that follows HashMap key order, not insertion order, but its
		// elements are the live queued messages.
		for (final Long id : this.mailQueue.keySet()) {
			if (this.mailQueue.get(id).isSucceeded() == false) {
				messages.add(this.mailQueue.get(id));
			}
		}
		return messages;
	}
	
	/**
	 * @see com.pelvirio.bpms.mail.EmailMessageDao#getSent()
	 */
	public synchronized List<EmailMessage> getSent() {

		final List<EmailMessage> messages = new ArrayList<EmailMessage>();

		for (final Long id : this.mailQueue.keySet()) {
			if (this.mailQueue.get(id).isSucceeded() == true) {
				messages.add(this.mailQueue.get(id));
			}
		}
		return messages;
	}

	/**
	 * @see com.pelvirio.bpms.mail.EmailMessageDao#delete(com.pelvirio.bpms.mail.EmailMessage)
	 */
	public synchronized void delete(EmailMessage emailMessage) {
		log.info("dequeue: " + emailMessage.toString());
		// Removal goes by id alone; if the id is not queued, the map stays unchanged.
		this.mailQueue.remove(emailMessage.getId());
	}

	/**
	 * @see com.pelvirio.bpms.mail.EmailMessageDao#deleteAll()
	 */
	public synchronized void deleteAll() {
		for (final EmailMessage emailMessage : this.mailQueue.values()) {
			log.info("dequeue all: " + emailMessage.toString());
		}
		this.mailQueue.clear();
	}
	
	/**
	 * @see com.pelvirio.bpms.mail.EmailMessageDao#update(java.lang.Long, int, boolean, java.util.Date)
	 */
	@Override
	public synchronized void update(Long emailMessageId, int sendAttemptCount,
			boolean isSucceeded, Date sentDate) {
		// The id must already be in the queue, because the message is changed in place.
		final EmailMessage message = this.mailQueue.get(emailMessageId);
		message.setSentDate(sentDate);
		message.setSendAttemptCount(sendAttemptCount);
		// The success flag is only ever set to true, so a later failed call leaves a sent message
		// marked as sent.
		if (isSucceeded) {
			message.setSucceeded(true);
		}
        this.mailQueue.put(emailMessageId, message);
		log.info("update: " + message.toString());
	}

}
