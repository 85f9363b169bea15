/*
 * Serves the read side of the feed: message lists for the user's timeline, a single message, a
 * topic, another user, mentions and likes, plus counts and change checks over a time window. The
 * from and to strings are parsed into Timestamps by the setters. List methods without a to use the
 * current time, and the service results are stored in response fields exposed by the getters.
 */
package com.pelvirio.bpms.userweb.api.feed;

import com.pelvirio.bpms.core.model.feed.Like;
import com.pelvirio.bpms.core.model.feed.Message;
import com.pelvirio.bpms.core.service.feed.TimelineService;
import com.pelvirio.bpms.util.CurrentTimestamp;
import com.pelvirio.bpms.web.ApiActionSupport;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-feed-timelineAction")
@Scope("request")
public class TimelineAction extends ApiActionSupport {

	/**
	 * Limit passed for every query that has no lower time bound.
	 */
	private final static int MESSAGES_LIMIT = 20;

	private static final Logger log = LoggerFactory.getLogger(TimelineAction.class);

	@Autowired
	private TimelineService timelineService;

	// responses
	// message list
	private List<Message> messages;
	// check response
	private List<Long> deletedMessages;
	private List<Long> deletedComments;
	private List<Like> newLikes;
	private List<Long> unlikes;
	private List<Map<String, Object>> newTopics;
	private List<Map<String, Long>> deletedTopics;
	// count response
	private long count;
	// check topic
	private boolean hasPosts;

	// parameters
	private Timestamp from;
	private Timestamp to;
	// message
	private Long messageId;
	// topics
	private String topic;
	// quser
	private Long quserId;
	// check and count
	private List<Long> messageIds;
	private List<Long> commentIds;

	public String list() {
		// A missing upper bound means "up to now".
		if (to == null) to = new CurrentTimestamp();
		// With from, the service gets the window between from and to, the flag true and no limit.
		// Without from, it gets a null lower bound, false and a limit of 20.
		if (from != null) {
			messages = timelineService.findMessagesInTimeline(getQuser(), to, from, true, null);
		} else {
			messages = timelineService.findMessagesInTimeline(getQuser(), to, null, false, MESSAGES_LIMIT);
		}
		return "success";
	}

	public String count() {
		// Without from no count is taken, and count stays at its default of 0.
		if (from != null) {
			count = timelineService.countMessagesInTimeline(getQuser(), from, messageIds, commentIds);
		}
		return "success";
	}

	public String check() {
		// Unlike the list methods, check does not default to; from and to are passed through,
		// possibly null.
		deletedMessages = timelineService.findDeletedMessageIds(messageIds, from, to);
		deletedComments = timelineService.findDeletedCommentIds(messageIds, from, to);
		// The raw Map<String, List> is read by key, with unchecked assignments; a missing "news"
		// or "unlikes" key leaves the matching field null.
		Map<String, List> likes = timelineService.findNewLikesAndUnlikes(messageIds, from, to);
		newLikes = likes.get("news");
		unlikes = likes.get("unlikes");
		Map<String, List> newAndDeleted = timelineService.findNewAndDeletedTopics(messageIds, from, to);
		newTopics = newAndDeleted.get("news");
		deletedTopics = newAndDeleted.get("deleted");
		return "success";
	}

	public String message() {
		messages = timelineService.findMessage(messageId);
		return "success";
	}

	public String topic() {
		if (to == null) to = new CurrentTimestamp();
		if (StringUtils.isNotBlank(topic)) {
			// Strips surrounding whitespace before the lookup, so " java " is queried as "java".
			topic = StringUtils.strip(topic);
			messages = timelineService.findMessagesInTopicTimeline(MESSAGES_LIMIT, topic, to);
		}
		return "success";
	}

	public String checkTopic() {
		// Passes topic as received, with no blank check or stripping, unlike topic().
		hasPosts = timelineService.hasNewMessagesInTopicTimeline(getQuser(), topic);
		return "success";
	}

	public String quser() {
		if (to == null) to = new CurrentTimestamp();
		// Without quserId, messages stays null.
		if (quserId != null) {
			messages = timelineService.findMessagesInQuserTimeline(MESSAGES_LIMIT, quserId, to);
		}
		return "success";
	}

	public String mentioned() {
		if (to == null) to = new CurrentTimestamp();
		if (from != null) {
			messages = timelineService.findMentionedMessagesInTimeline(getQuser(), to, from, true, null);
		} else {
			messages = timelineService.findMentionedMessagesInTimeline(getQuser(), to, null, false, MESSAGES_LIMIT);
		}
		return "success";
	}

	public String countMentioned() {
		if (from != null) {
			count = timelineService.countMentionedMessagesInTimeline(getQuser(), from, messageIds, commentIds);
		}
		return "success";
	}

	public String like() {
		if (to == null) to = new CurrentTimestamp();
		messages = timelineService.findLikedMessagesInTimeline(MESSAGES_LIMIT, getQuser(), to);
		return "success";
	}

	public List<Message> getMessages() {
		return messages;
	}

	public List<Long> getDeletedMessages() {
		return deletedMessages;
	}

	public List<Long> getDeletedComments() {
		return deletedComments;
	}

	public List<Like> getNewLikes() {
		return newLikes;
	}

	public List<Long> getUnlikes() {
		return unlikes;
	}

	public List<Map<String, Object>> getNewTopics() {
		return newTopics;
	}

	public List<Map<String, Long>> getDeletedTopics() {
		return deletedTopics;
	}

	/**
	 * A primitive, so the response shows 0 rather than null when no count was taken.
	 */
	public long getCount() {
		return count;
	}

	public boolean isHasPosts() {
		return hasPosts;
	}

	public void setFrom(String from) {
		if (StringUtils.isNotBlank(from)) this.from = Timestamp.valueOf(from);
	}

	public void setTo(String to) {
		if (StringUtils.isNotBlank(to)) this.to = Timestamp.valueOf(to);
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setQuserId(Long quserId) {
		this.quserId = quserId;
	}

	public void setMessageIds(List<Long> messageIds) {
		this.messageIds = messageIds;
	}

	public void setCommentIds(List<Long> commentIds) {
		this.commentIds = commentIds;
	}
}
