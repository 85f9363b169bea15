/*
 * Declares FeedLink lookups beyond the generic JPA DAO: links by one message id, by one comment
 * id, or across a collection of messages.
 */
package com.pelvirio.bpms.core.dao.feed;

import com.pelvirio.bpms.core.model.feed.FeedLink;
import com.pelvirio.bpms.core.model.feed.Message;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.Collection;
import java.util.List;

public interface FeedLinkDao extends GenericJpaDao<FeedLink, Long> {

    public List<FeedLink> findByMessage(Long messageId);

    public List<FeedLink> findByComment(Long commentId);

    public List<FeedLink> findByMessages(Collection<Message> messages);
}
