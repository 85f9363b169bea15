/*
 * JPA entity for table feed_qgroup_timeline, whose rows each tie a Message and Timestamp, held by
 * AbstractTimeline, to one Qgroup.
 */
package com.pelvirio.bpms.core.model.feed;

import com.pelvirio.bpms.core.model.Qgroup;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "feed_qgroup_timeline")
public class QgroupTimeline extends AbstractTimeline {

	/**
	 * Splitting on spaces gives "$Rev:", "14533" and "$", so index 1 makes the UID 14533.
	 */
	private static final long serialVersionUID = Long.parseLong("$Rev: 14533 $".split(" ")[1]);

	/**
	 * Many timeline rows may reference one Qgroup through its id, and qgroup_id must not be null.
	 */
	@ManyToOne(targetEntity = Qgroup.class)
	@JoinColumn(name = "qgroup_id", referencedColumnName = "id", nullable = false)
	private Qgroup qgroup;
	
	@SuppressWarnings("unused")	// for Hibernate
	public QgroupTimeline() {
	}
	public QgroupTimeline(Qgroup qgroup, Message message, Timestamp timestamp) {
		super(message, timestamp);
		this.qgroup = qgroup;
	}

}
