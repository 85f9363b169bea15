/*
 * Keeps one shared Discussion per data instance id. create opens it or adds a user for a work
 * item. get hands it out only to users added for that work item and throws IllegalStateException
 * otherwise. close ends a work item and drops the Discussion once no work item remains. Every
 * method locks the factory, so lookups and removals do not interleave.
 */
package com.pelvirio.bpms.userweb.pe.discussion;

import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.service.DiscussionDataService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscussionFactory {
	private static final Logger log = LoggerFactory.getLogger(DiscussionFactory.class);
	@Resource
	private DiscussionDataService discussionDataService;
	private Map<Long, Discussion> discussionList = new HashMap<Long, Discussion>(); //dataInstanceId => Discussion

	public synchronized void create(long workitemId, long dataInstanceId, Quser quser) {
		Discussion discussion = discussionList.get(dataInstanceId);
		if (discussion == null) {
			discussion = new Discussion(discussionDataService, dataInstanceId);
			discussion.setDiscussionDataService(discussionDataService);
			discussionList.put(dataInstanceId, discussion);
		}
		discussion.addUser(workitemId, quser);
	}

	public synchronized void close(long workitemId, long dataInstanceId) {
		Discussion discussion = discussionList.get(dataInstanceId);
		if (discussion == null) {
			log.info(new StringBuilder("can't close discussion:").append(dataInstanceId).toString());
			return;
		}
		discussion.closeWorkitem(workitemId);
		if (!discussion.isActive()) {
			discussionList.remove(dataInstanceId);
		}
	}

	public synchronized Discussion get(long dataInstanceId, long workitemId, Quser quser) {
		Discussion discussion = discussionList.get(dataInstanceId);
		// An unknown id and a denied user raise the same exception, so callers cannot tell them
		// apart.
		if (discussion == null || !discussion.isAccessible(workitemId, quser)) {
			throw new IllegalStateException("A discussion is not accessible. May be finished?");
		}
		return discussion;
	}


	public synchronized void clean() {
	}


	protected synchronized void debug() {
		for (Discussion d : discussionList.values()) {
			d.debug();
		}
	}



}
