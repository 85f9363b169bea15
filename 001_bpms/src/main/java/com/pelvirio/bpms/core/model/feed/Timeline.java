/*
 * Persists one feed_timeline row for a Quser, with the message and timestamp held by
 * AbstractTimeline, plus a flag marking whether that Quser was mentioned in the message. The
 * four-argument constructor builds on the three-argument one and then sets the flag. The getter
 * turns a null flag into FALSE, so callers always get a non-null Boolean.
 */
package com.pelvirio.bpms.core.model.feed;

import com.google.common.base.Objects;
import com.pelvirio.bpms.core.model.Quser;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Feed のタイムラインカラム
 */
@Entity
@Table(name = "feed_timeline")
public class Timeline extends AbstractTimeline implements Serializable {
	/**
	 * Parsed from the keyword string's second token, 14533, in the same way as the other feed
	 * entities.
	 */
	private static final long serialVersionUID = Long.parseLong("$Rev: 14533 $".split(" ")[1]);
	@ManyToOne(targetEntity = Quser.class)
	@JoinColumn(name = "quser_id", referencedColumnName = "id", nullable = false)
	private Quser quser;
	/** QuserがMentionedされているか */
	@Column(name = "mentioned")
	private Boolean mentioned = Boolean.FALSE;

	/**
	 * Default constructor
	 */
	public Timeline() {
	}

	/**
	 * @param quser
	 * @param message
	 * @param timestamp
	 */
	public Timeline(Quser quser, Message message, Timestamp timestamp) {
		super(message, timestamp);
		this.quser = quser;
	}

	/**
	 * @param quser
	 * @param message
	 * @param timestamp
	 * @param mentioned
	 */
	public Timeline(Quser quser, Message message, Timestamp timestamp, Boolean mentioned) {
		// Reuses the three-argument constructor so all parts are set the same way, then replaces
		// the FALSE default with the caller's value, which may be null.
		this(quser, message, timestamp);
		this.mentioned = mentioned;
	}

	public Quser getQuser() {
		return quser;
	}

	public Boolean getMentioned() {
		// A null flag, from a NULL column or setMentioned(null), is reported as FALSE; the second
		// argument is never null.
		return Objects.firstNonNull(mentioned, Boolean.FALSE);
	}

	public void setMentioned(Boolean mentioned) {
		this.mentioned = mentioned;
	}
}
