package com.pelvirio.bpms.core.dao.feed;

import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.feed.QuserTimeline;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.sql.Timestamp;

/**
 * Per-quser timeline entries that point at messages.
 */
public interface QuserTimelineDao extends GenericJpaDao<QuserTimeline, Long> {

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
    public QuserTimeline queryByMessageIdAndQuser(Long messageId, Quser quser);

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
