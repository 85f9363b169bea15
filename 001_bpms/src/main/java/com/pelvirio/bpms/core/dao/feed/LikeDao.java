/*
 * Declares the data-access operations for likes on top of the generic JPA DAO keyed by Long: fetch
 * one like by user and message or by user and comment, fetch lists by messages, ids or a pair of
 * timestamps, and remove likes by message or comment id, each removal returning an Integer.
 */
package com.pelvirio.bpms.core.dao.feed;

import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.feed.Comment;
import com.pelvirio.bpms.core.model.feed.Like;
import com.pelvirio.bpms.core.model.feed.Message;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

public interface LikeDao extends GenericJpaDao<Like, Long> {
    public Like queryByQuserAndMessage(Quser quser, Message message);

    public Like queryByQuserAndComment(Quser quser, Comment comment);

    public List<Like> findByMessages(Collection<Message> messages);

    public List<Like> findByIds(Collection<Long> messageIds);

    public List<Like> findByOtherQusers(Timestamp time, Timestamp limit);

    public Integer removeByMessageId(Long messageId);

    public Integer removeByCommentId(Long commentId);
}
