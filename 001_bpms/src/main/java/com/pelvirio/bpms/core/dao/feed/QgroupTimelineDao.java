/*
 * Declares access to QgroupTimeline entities keyed by message id and Qgroup: a timestamp update by
 * message id, one lookup, and two removals.
 */
package com.pelvirio.bpms.core.dao.feed;

import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.feed.QgroupTimeline;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.sql.Timestamp;

public abstract interface QgroupTimelineDao extends GenericJpaDao<QgroupTimeline, Long> {
	public abstract void mergeTimestampByMessageId(Timestamp timestamp, Long messageId);
	
	public abstract QgroupTimeline queryByMessageIdAndQgroup(Long messageId, Qgroup qgroup);
	
	/**
	 * Both removals return an Integer result, unlike the void removals in ReportSideMenuDao.
	 */
	public abstract Integer removeByQgroup(Qgroup qgroup);
	public abstract Integer removeByMessageId(Long messageId);
	
}
