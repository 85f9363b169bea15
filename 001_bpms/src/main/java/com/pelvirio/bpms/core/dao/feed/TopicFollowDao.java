/*
 * Declares queries over TopicFollow entities pairing a Quser with a Topic: one lookup by both,
 * list lookups by either side, and removal by Quser.
 */
package com.pelvirio.bpms.core.dao.feed;

import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.feed.Topic;
import com.pelvirio.bpms.core.model.feed.TopicFollow;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public abstract interface TopicFollowDao extends GenericJpaDao<TopicFollow, Long> {
	/**
	 * Needs both the Quser and the Topic and returns a single TopicFollow, not a list.
	 */
	public abstract TopicFollow queryByBoth(Quser quser, Topic topic);
	
	public abstract List<TopicFollow> findByTopic(Topic topic);
	public abstract List<TopicFollow> findByFollower(Quser follower);
	
	/**
	 * Removal is keyed by Quser alone and returns an Integer result.
	 */
	public abstract Integer removeByQuser(Quser quser);
	
}
