/*
 * Declares TopicTimeline operations beyond the generic JPA DAO: updating the timestamp of entries
 * tied to a message id, fetching the entry for one message and topic, listing entries for many
 * messages, and removal by message id.
 */
package com.pelvirio.bpms.core.dao.feed;

import com.pelvirio.bpms.core.model.feed.Message;
import com.pelvirio.bpms.core.model.feed.Topic;
import com.pelvirio.bpms.core.model.feed.TopicTimeline;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

public interface TopicTimelineDao extends GenericJpaDao<TopicTimeline, Long> {

    public Integer mergeTimestampByMessageId(Timestamp timestamp, Long messageId);

    public TopicTimeline queryByMessageAndTopic(Message message, Topic topic);

    public List<TopicTimeline> findByMessages(Collection<Message> messages);

    public Integer removeByMessageId(Long messageId);

}
