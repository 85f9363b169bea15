/*
 * Writes to the feed for the current user: posting and deleting messages and comments, adding and
 * removing topics on a message, and liking or unliking a message or comment. Struts2 fills the
 * parameter fields through the setters. Each action method then hands getQuser() and those fields
 * to MessageService and stores the returned object in one of four response fields, which the
 * getters expose. Every method returns "success", even when it skips the service call and leaves
 * its response field null.
 */
package com.pelvirio.bpms.userweb.api.feed;

import com.pelvirio.bpms.core.model.feed.Comment;
import com.pelvirio.bpms.core.model.feed.Like;
import com.pelvirio.bpms.core.model.feed.Message;
import com.pelvirio.bpms.core.model.feed.Topic;
import com.pelvirio.bpms.core.service.feed.MessageService;
import com.pelvirio.bpms.web.ApiActionSupport;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-feed-messageAction")
@Scope("request")
public class MessageAction extends ApiActionSupport {

	private static final Logger log = LoggerFactory.getLogger(MessageAction.class);

	@Autowired
	private MessageService messageService;

	// responses
	// message
	private Message message;
	private Comment comment;
	/**
	 * Named topicObj because topic holds the string parameter; getTopic returns this object, while
	 * setTopic writes the string, so the "topic" property means different things for input and
	 * output.
	 */
	private Topic topicObj;
	private Like like;

	// parameters
	private Timestamp from;
	private Timestamp to;
	private String topic;
	// add message
	private String context;
	private Long shareQgroupId;
	private List<String> topics;
	/**
	 * Starts as an empty list, so the service gets a non-null list when no files are sent; topics
	 * and links have no default and can reach the service as null.
	 */
	private List<Long> files = new ArrayList<>();
	private List<String> links;
	// delete message
	private Long messageId;
	// comment
	private Long commentId;
	// remove topic
	private Long topicId;

	public String add() {
		// Null, empty or whitespace-only text skips the service and returns success with message
		// still null.
		if (StringUtils.isBlank(context)) return "success";
		message = messageService.addMessage(getQuser(), context, shareQgroupId, topics, files, links);
		return "success";
	}

	public String delete() {
		message = messageService.deleteMessage(getQuser(), messageId);
		return "success";
	}

	public String comment() {
		if (StringUtils.isBlank(context)) return "success";
		// messageId names the message being commented on; files and links are shared with add, so
		// the same parameters attach to a comment.
		comment = messageService.addComment(getQuser(), context, messageId, files, links);
		return "success";
	}

	public String deleteComment() {
		comment = messageService.deleteComment(getQuser(), commentId);
		return "success";
	}

	public String addTopic() {
		topicObj = messageService.addTopic(getQuser(), messageId, topic);
		return "success";
	}

	public String deleteTopic() {
		topicObj = messageService.deleteTopic(getQuser(), messageId, topicId);
		return "success";
	}

	public String like() {
		// messageId takes priority: if both ids are sent, only the message is liked, and if
		// neither is sent, like stays null.
		if (messageId != null) {
			like = messageService.likeMessage(getQuser(), messageId);
		} else if (commentId != null) {
			like = messageService.likeComment(getQuser(), commentId);
		}
		return "success";
	}

	public String unlike() {
		// Uses the same priority as like(): message first, then comment.
		if (messageId != null) {
			like = messageService.unlikeMessage(getQuser(), messageId);
		} else if (commentId != null) {
			like = messageService.unlikeComment(getQuser(), commentId);
		}
		return "success";
	}

	public Message getMessage() {
		return message;
	}

	public Comment getComment() {
		return comment;
	}

	public Topic getTopic() {
		return topicObj;
	}

	public Like getLike() {
		return like;
	}

	public void setFrom(String from) {
		// Timestamp.valueOf needs the form yyyy-mm-dd hh:mm:ss[.fffffffff] and throws
		// IllegalArgumentException otherwise; a blank value leaves the field null.
		if (StringUtils.isNotBlank(from)) this.from = Timestamp.valueOf(from);
	}

	public void setTo(String to) {
		if (StringUtils.isNotBlank(to)) this.to = Timestamp.valueOf(to);
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public void setShareQgroupId(Long shareQgroupId) {
		this.shareQgroupId = shareQgroupId;
	}

	public void setTopics(List<String> topics) {
		this.topics = topics;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public void setCommentId(Long commentId) {
		this.commentId = commentId;
	}

	public void setTopicId(Long topicId) {
		this.topicId = topicId;
	}

	public void setFiles(List<Long> files) {
		this.files = files;
	}

	public void setLinks(List<String> links) {
		this.links = links;
	}
}
