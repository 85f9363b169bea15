package com.pelvirio.bpms.core.dao.feed;

import com.pelvirio.bpms.core.model.feed.FeedFile;
import com.pelvirio.bpms.core.model.feed.Message;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

/**
 * Files attached to feed messages or comments.
 */
public interface FeedFileDao extends GenericJpaDao<FeedFile, Long> {

    /**
     * Selects temporary files older than the given threshold time.
     */
    public List<FeedFile> findOldTemporary(Timestamp threasholdTime);

    /**
     * find balonged to message
     * 
     * @param messageId
     * @return
     */
    public List<FeedFile> findByMessage(Long messageId);

    /**
     * find balonged to comment
     * 
     * @param commentId
     * @return
     */
    public List<FeedFile> findByComment(Long commentId);

    /**
     * find balonged to these messages
     * 
     * @param messages
     * @return
     */
    public List<FeedFile> findByMessages(Collection<Message> messages);

    /**
     * Long results let totals grow beyond the int range without overflow.
     */
    public Long queryCountAll();

    /**
     * Returned as Long for the same reason as queryCountAll.
     */
    public Long queryLengthSum();

}
