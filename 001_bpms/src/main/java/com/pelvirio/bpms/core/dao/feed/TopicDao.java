package com.pelvirio.bpms.core.dao.feed;

import com.pelvirio.bpms.core.model.feed.Topic;
import com.pelvirio.bpms.jpa.GenericJpaDao;

/**
 * Feed topics.
 */
public interface TopicDao extends GenericJpaDao<Topic, Long> {

    /**
     * Find a topic by name.
     * 
     * @param name
     * @return
     */
    public Topic queryByName(String name);

}
