package com.pelvirio.bpms.core.dao.feed;

import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.feed.Timeline;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.sql.Timestamp;

/**
 * Timeline entries that point at messages, with the same operations as QuserTimelineDao.
 */
public interface TimelineDao extends GenericJpaDao<Timeline, Long> {

    /**
     * Merge timestamp for the destination messages.
     * 
     * @param timestamp
     * @param messageId
     */
    public void mergeTimestampByMessageId(Timestamp timestamp, Long messageId);

    /**
     * Looks up the single entry for one message and one quser.
     */
    public Timeline queryByMessageIdAndQuser(Long messageId, Quser quser);

    /**
     * Remove by quser.
     * 
     * @param quser
     */
    public Integer removeByQuser(Quser quser);

    /**
     * Removes the entries for a message so none points at it afterwards.
     */
    public Integer removeByMessageId(Long messageId);

}
