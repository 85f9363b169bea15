package com.pelvirio.bpms.core.dao.feed;

import com.pelvirio.bpms.core.model.feed.LogTimeline;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

/**
 * Log entries for timeline events. Each finder restricts the result to the given ids and to the
 * from/to window.
 */
public interface LogTimelineDao extends GenericJpaDao<LogTimeline, Long> {

    /**
     * Find deleted messages.
     * 
     * @param messageIds
     * @param from
     * @param to
     * @return
     */
    public List<LogTimeline> findDeletedMessages(Collection<Long> messageIds,
            Timestamp from, Timestamp to);

    /**
     * Find deleted comments.
     * 
     * @param commentIds
     * @param from
     * @param to
     * @return
     */
    public List<LogTimeline> findDeletedComments(Collection<Long> commentIds,
            Timestamp from, Timestamp to);

    /**
     * Find likes.
     * 
     * @param likeIds
     * @param from
     * @param to
     * @return
     */
    public List<LogTimeline> findLikes(Collection<Long> likeIds, Timestamp from,
            Timestamp to);

    /**
     * Find topics.
     * 
     * @param topicIds
     * @param from
     * @param to
     * @return
     */
    public List<LogTimeline> findTopics(Collection<Long> topicIds, Timestamp from,
            Timestamp to);

}
