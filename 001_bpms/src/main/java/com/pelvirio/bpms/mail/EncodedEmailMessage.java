package com.pelvirio.bpms.mail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * A queued mail, stored as its encoded MIME bytes, with whether it went out and how often sending
 * was tried.
 */
@Entity
@Table(name = "encoded_email_message")
public class EncodedEmailMessage {

	@Id
	@GeneratedValue
	private Long id;

	@Basic(fetch = FetchType.LAZY)
	@Column(nullable = false)
	@Lob
	private byte[] data;

	@Column(nullable = false)
	private boolean sent = false;

	@Column(name = "attempt_count", nullable = false)
	private int attemptCount = 0;

	public EncodedEmailMessage() {
	}

	public EncodedEmailMessage(byte[] data) {
		this.data = data;
	}

	public InputStream getDataStream() {
		return new ByteArrayInputStream(data);
	}

	/**
	 * The MIME text, for logging.
	 */
	public String getDataString() {
		return new String(data, Charset.forName("UTF-8"));
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public void incrementAttemptCount() {
		attemptCount++;
	}
}
