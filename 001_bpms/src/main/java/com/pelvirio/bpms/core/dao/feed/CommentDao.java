package com.pelvirio.bpms.core.dao.feed;

import com.pelvirio.bpms.core.model.feed.Comment;
import com.pelvirio.bpms.core.model.feed.Topic;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.sql.Timestamp;
import java.util.List;

/**
 * Data access for feed comments keyed by Long ids. Paging here takes max first and index second,
 * the reverse of the page number then page size order in MessageDao.
 */
public interface CommentDao extends GenericJpaDao<Comment, Long> {

    /**
     * Find comments by message-id.
     * 
     * @param messageId
     * @return
     */
    public List<Comment> findByMessageId(Long messageId);

    /**
     * Find comments inside the timeline of the topic.
     * 
     * @param max
     * @param index
     * @param topic
     * @return
     */
    public List<Comment> pageFindInTopicTimeline(int max, int index, Topic topic);

    /**
     * @param from
     *            The inclusive left end of range.
     * @param to
     *            The exclusive right end of range.
     * @return
     */
    public List<Comment> findByOtherQusers(Timestamp from, Timestamp to);

    /**
     * Merges the given name onto comments of the quser with this id.
     */
    public Integer mergeQuserName(Long quserId, String quserName);

    /**
     * Removes the comments of one message in a single call.
     */
    public Integer removeByMessageId(Long messageId);

}
