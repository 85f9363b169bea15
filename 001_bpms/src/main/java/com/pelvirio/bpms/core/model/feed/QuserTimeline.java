/*
 * Persists one timeline row in feed_quser_timeline that ties a Quser to a Message and timestamp;
 * the message and timestamp are handed to the AbstractTimeline superclass. The join column is not
 * nullable, so a row must have its Quser set before it is saved.
 */
package com.pelvirio.bpms.core.model.feed;

import com.pelvirio.bpms.core.model.Quser;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Quserのタイムラインカラム
 */
@Entity
@Table(name = "feed_quser_timeline")
public class QuserTimeline extends AbstractTimeline {
	/**
	 * Takes the second space-separated token of the keyword string, so "$Rev: 14533 $" yields
	 * 14533.
	 */
	private static final long serialVersionUID = Long.parseLong("$Rev: 14533 $".split(" ")[1]);
	@ManyToOne(targetEntity = Quser.class)
	@JoinColumn(name = "quser_id", referencedColumnName = "id", nullable = false)
	private Quser quser;

	/**
	 * Default constructor
	 */
	public QuserTimeline() {
	}

	/**
	 * @param quser
	 * @param message
	 * @param timestamp
	 */
	public QuserTimeline(Quser quser, Message message, Timestamp timestamp) {
		// The superclass keeps message and timestamp; this class adds only the owning Quser.
		super(message, timestamp);
		this.quser = quser;
	}
}
