/*
 * Declares two queries that return TopicStatistics lists, both taking a since Timestamp.
 */
package com.pelvirio.bpms.core.dao.feed;

import com.pelvirio.bpms.core.model.feed.Topic;
import com.pelvirio.bpms.core.model.feed.TopicStatistics;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

public abstract interface TopicStatisticsDao extends GenericJpaDao<TopicStatistics, Long> {
	public abstract List<TopicStatistics> findMessageCounts(Timestamp since);
	/**
	 * Unlike findMessageCounts, this also takes a Collection of Topic values.
	 */
	public abstract List<TopicStatistics> findCommentCounts(Timestamp since, Collection<Topic> topics);
	
}
