/*
 * Persists one feed_topic_timeline row that ties a Topic to a Message and timestamp; the
 * superclass stores the message and timestamp. The join column is not nullable, so the Topic must
 * be set before saving.
 */
package com.pelvirio.bpms.core.model.feed;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Topicのタイムラインカラム
 */
@Entity
@Table(name = "feed_topic_timeline")
public class TopicTimeline extends AbstractTimeline implements Serializable {
	private static final long serialVersionUID = Long.parseLong("$Rev: 14533 $".split(" ")[1]);
	/**
	 * Joins on Topic's generated id through the topic_id column.
	 */
	@ManyToOne(targetEntity = Topic.class)
	@JoinColumn(name = "topic_id", referencedColumnName = "id", nullable = false)
	private Topic topic;

	/** Default constructor */
	public TopicTimeline() {
	}

	/**
	 * @param topic
	 * @param message
	 * @param timestamp
	 */
	public TopicTimeline(Topic topic, Message message, Timestamp timestamp) {
		super(message, timestamp);
		this.topic = topic;
	}

	public Topic getTopic() {
		return topic;
	}
}
