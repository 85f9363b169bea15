/*
 * Posts feed messages and comments and fans each one out into per-user Timeline rows, poster or
 * commenter QuserTimeline rows, TopicTimeline rows and a LogTimeline audit row, then attaches
 * files and links and notifies mentioned users. Deletions remove the dependent rows first, then
 * the entity, then log the removal. Topics and likes are added and removed on their own paths,
 * each also logged. The observers registered in init keep the user and group names copied into
 * messages and comments in step with renames, and drop a user's timelines before the user is
 * removed. The injected DAOs are the only shared state.
 */
package com.pelvirio.bpms.core.service.feed;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.feed.CommentDao;
import com.pelvirio.bpms.core.dao.feed.LikeDao;
import com.pelvirio.bpms.core.dao.feed.LogTimelineDao;
import com.pelvirio.bpms.core.dao.feed.MessageDao;
import com.pelvirio.bpms.core.dao.feed.QuserTimelineDao;
import com.pelvirio.bpms.core.dao.feed.TimelineDao;
import com.pelvirio.bpms.core.dao.feed.TopicDao;
import com.pelvirio.bpms.core.dao.feed.TopicTimelineDao;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.feed.Comment;
import com.pelvirio.bpms.core.model.feed.FeedFile;
import com.pelvirio.bpms.core.model.feed.FeedLink;
import com.pelvirio.bpms.core.model.feed.Like;
import com.pelvirio.bpms.core.model.feed.LogTimeline;
import com.pelvirio.bpms.core.model.feed.Message;
import com.pelvirio.bpms.core.model.feed.Message.Type;
import com.pelvirio.bpms.core.model.feed.QuserTimeline;
import com.pelvirio.bpms.core.model.feed.Timeline;
import com.pelvirio.bpms.core.model.feed.Topic;
import com.pelvirio.bpms.core.model.feed.TopicTimeline;
import com.pelvirio.bpms.core.model.observer.AbstractObserver;
import com.pelvirio.bpms.core.model.observer.QgroupEventHandler;
import com.pelvirio.bpms.core.model.observer.QuserEventHandler;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.core.service.QgroupService;
import com.pelvirio.bpms.util.CurrentTimestamp;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class MessageService {

	/**
	 * Sentinel poster with id -10000, compared with equals. It gets no QuserTimeline when it posts
	 * and never gets a Timeline row. When it comments, process-instance topics do not widen the
	 * audience.
	 */
	public static final Quser WORKFLOW_BOT;

	static {
		WORKFLOW_BOT = new Quser();
		WORKFLOW_BOT.setId(-10000L);
		WORKFLOW_BOT.setEmail(null);
		WORKFLOW_BOT.setName(null);
	}

	/**
	 * Inner, non-static classes so they can call the enclosing service's package-private update
	 * and delete methods. After a user merge, the user's stored name is rewritten in messages and
	 * comments. Before removal, the user's timeline rows are dropped.
	 */
	public class QuserObserver extends AbstractObserver<Quser> {
		@Override
		public void afterMerge(Quser quser) {
			updateQuserName(quser);
		}

		@Override
		public void beforeRemove(Quser quser) {
			deleteTimeline(quser);
		}
	}

	public class QgroupObserver extends AbstractObserver<Qgroup> {
		@Override
		public void afterMerge(Qgroup qgroup) {
			updateQgroupName(qgroup);
		}
	}

	@Autowired
	private MessageDao messageDao;
	@Autowired
	private CommentDao commentDao;
	@Autowired
	private TimelineDao timelineDao;
	@Autowired
	private QuserTimelineDao quserTimelineDao;
	@Autowired
	private LogTimelineDao logTimelineDao;
	@Autowired
	private TopicDao topicDao;
	@Autowired
	private TopicTimelineDao topicTimelineDao;
	@Autowired
	private LikeDao likeDao;
	@Autowired
	private QuserDao quserDao;
	@Autowired
	private QgroupDao qgroupDao;
	@Autowired
	private FollowService followService;
	@Autowired
	private MessageParser messageParser;
	@Autowired
	private FeedFileService feedFileService;
	@Autowired
	private FeedLinkService feedLinkService;
	@Autowired
	private FeedNotificationService feedNotificationService;
	@Autowired
	private QgroupService qgroupService;
	@Autowired
	private QuserEventHandler quserEventHandler;
	@Autowired
	private QgroupEventHandler qgroupEventHandler;

	/**
	 * Runs once after injection. Until it runs, renames and removals of users and groups do not
	 * reach feed data.
	 */
	@PostConstruct
	public void init() {
		quserEventHandler.addObserver(new QuserObserver());
		qgroupEventHandler.addObserver(new QgroupObserver());
	}

	/**
	 * Plain message with no extra topics, files or links.
	 */
	public Message addMessage(Quser quser, String text, Long shareQgroupId) {
		return addMessage(quser, text, shareQgroupId, Message.Type.MESSAGE, null, null, null);
	}

	@Transactional
	public Message addMessage(Quser quser, String text, Long shareQgroupId, List<String> topics, List<Long> files, List<String> links) {
		return addMessage(quser, text, shareQgroupId, Message.Type.MESSAGE, topics, files, links);
	}

	@Transactional
	public Message addMessage(Quser quser, String text, Long shareQgroupId, Type type, List<String> topics, List<Long> files, List<String> links) {
		Qgroup shareQgroup = null;
		// A set, so a user who is both a follower and mentioned gets exactly one Timeline row.
		Set<Quser> shareQusers = Sets.newHashSet(quser);

		// Find qusers who see this message in their timelines
		if (!Type.NOTIFICATION.equals(type)) {
			if (shareQgroupId == null) {
				// Message to followers
				shareQusers.addAll(followService.findFollower(quser));
			} else {
				// An unknown id leaves shareQgroup null, so the message is stored without a group
				// and reaches only the poster and mentioned users.
				shareQgroup = qgroupDao.find(shareQgroupId);

				if (shareQgroup != null) {
					// Qgroup message
					for (Membership member: qgroupService.findMembersIncludingDescendants(shareQgroup)) {
						shareQusers.add(member.getQuser());
					}
				}
			}
		}

		// Find qusers to send notification to
		Set<Quser> mentionedQusers = Sets.newHashSet(messageParser.parseMention(text));
		List<Qgroup> mentionedQgroups = messageParser.parseQgroupMention(text);

		for (Qgroup qgroup: mentionedQgroups) {
			for (Membership membership: qgroupService.findMembersIncludingDescendants(qgroup)) {
				mentionedQusers.add(membership.getQuser());
			}
		}

		// Find qusers to be added to the timeline
		shareQusers.addAll(mentionedQusers);
		Timestamp now = new CurrentTimestamp();

		Message message = new Message(quser.getId(), quser.getName(), text, null, shareQgroup, now, type);
		// Persisted before any timeline row, since every row below references this message.
		messageDao.persist(message);

		// Add the timelines of the poster
		if (!quser.equals(WORKFLOW_BOT)) {
			QuserTimeline quserTimeline = new QuserTimeline(quser, message, now);
			quserTimelineDao.persist(quserTimeline);
		}

		// Topic timelines are added regardless of the specified qgroup
		for (Topic topic: messageParser.parseTopics(text, topics)) {
			persistTopicTimeline(quser, message, topic, now);

			if (message.getTopics() == null) {
				message.setTopics(new ArrayList<Topic>());
			}
			message.getTopics().add(topic);

			if (Type.NOTIFICATION.equals(type)) {
				continue;
			}

			// A topic may name a process instance. Everyone involved in that process is added to
			// the audience even when not a follower or member.
			Long processInstanceId = topic.parseProcessInstanceId();

			if (processInstanceId != null) {
				shareQusers.addAll(quserDao.findProcessInvolved(processInstanceId));
			}
		}

		// Add the timelines of the message receivers
		for (Quser shareQuser: shareQusers) {
			// The bot may arrive through followers, group membership or process involvement, so it
			// is filtered here rather than earlier.
			if (shareQuser.equals(WORKFLOW_BOT)) {
				continue;
			}

			// The last flag is true only for users reached by a direct or group mention.
			Timeline timeline = new Timeline(shareQuser, message, now, mentionedQusers.contains(shareQuser));
			timelineDao.persist(timeline);
		}

		// Log the timeline addition
		LogTimeline log = new LogTimeline(quser, message, now);
		logTimelineDao.persist(log);

		// A null list means no attachments. Ids for which persist returns null are left out of the
		// returned list.
		if (files != null) {
			List<FeedFile> feedFiles = Lists.newArrayList();
			for (Long feedFileId: files) {
				FeedFile feedFile = feedFileService.persist(feedFileId, message);
				if (feedFile != null) {
					feedFiles.add(feedFile);
				}
			}
			message.setFiles(feedFiles);
		}
		if (links != null) {
			List<FeedLink> feedLinks = Lists.newArrayList();
			for (String link: links) {
				// Every link string yields one FeedLink, which is persisted against the message
				// and kept in the returned list.
				FeedLink feedLink = feedLinkService.parse(link);
				feedLinkService.persist(feedLink, message);
				feedLinks.add(feedLink);
			}
			message.setLinks(feedLinks);
		}

		// Sent after all rows exist, and only to mentioned users, not to followers or group
		// members.
		feedNotificationService.notifyMentionedMessage(message, mentionedQusers);

		return message;
	}

	private void persistTopicTimeline(Quser quser, Message message, Topic topic, Timestamp now) {
		TopicTimeline topicTimeline = new TopicTimeline(topic, message, now);
		topicTimelineDao.persist(topicTimeline);
	}

	@Transactional
	public Message deleteMessage(Quser quser, Long messageId) {
		Message message = messageDao.findOrException(messageId);

		// Compares primitive values, because == on two Long objects compares references and fails
		// for ids outside the small cached range.
		if (message.getQuserId().longValue() != quser.getId().longValue()) {
			throw new AuthorityViolationException();
		}

		topicTimelineDao.removeByMessageId(messageId);
		timelineDao.removeByMessageId(messageId);
		quserTimelineDao.removeByMessageId(messageId);
		likeDao.removeByMessageId(messageId);
		commentDao.removeByMessageId(messageId);
		feedFileService.deleteByMessageId(messageId);
		feedLinkService.deleteByMessageId(messageId);

		messageDao.remove(message);

		// The extra true argument is passed on every removal path here and never on the add paths.
		LogTimeline log = new LogTimeline(quser, message, new CurrentTimestamp(), true);
		logTimelineDao.persist(log);

		return message;
	}

	@Transactional
	public Comment addComment(Quser quser, String text, Long messageId) {
		return addComment(quser, text, messageId, null, null);
	}

	@Transactional
	public Comment addComment(Quser quser, String text, Long messageId, List<Long> files, List<String> links) {
		Timestamp now = new CurrentTimestamp();

		Message message = messageDao.findOrException(messageId);

		// comments are not allowed for auto notification/event post
		if (Type.NOTIFICATION.equals(message.getType())) {
			return null;
		}

		Comment comment = new Comment(message.getId(), quser.getId(), quser.getName(), text, null, now);
		commentDao.persist(comment);

		// update last comment info
		message.setLastCommentId(comment.getId());
		message.setLastCommentTime(now);

		// merge returns the managed instance, so it is reassigned before being used in the
		// timeline rows below.
		message = messageDao.merge(message);

		// Find qusers to send notification to
		Set<Quser> mentionedQusers = Sets.newHashSet(messageParser.parseMention(text));
		List<Qgroup> mentionedQgroups = messageParser.parseQgroupMention(text);

		for (Qgroup qgroup: mentionedQgroups) {
			for (Membership membership: qgroupService.findMembersIncludingDescendants(qgroup)) {
				mentionedQusers.add(membership.getQuser());
			}
		}

		// Unlike addMessage, followers and group members are not added here. They already hold
		// Timeline rows from the post and only get their timestamps bumped.
		Set<Quser> shareQusers = Sets.newHashSet(mentionedQusers);

		// Update timeline of qusers who commented before
		quserTimelineDao.mergeTimestampByMessageId(now, message.getId());

		// Add timeline if current qusers never commented before
		QuserTimeline quserTimeline = quserTimelineDao.queryByMessageIdAndQuser(messageId, quser);

		if (quserTimeline == null) {
			quserTimeline = new QuserTimeline(quser, message, now);
			quserTimelineDao.persist(quserTimeline);
		}

		// 1) Update topic timeline if previous comment has added topic which did not exist in the hashtags of message and not modified yet
		// 2) Add a timeline record if topic timeline does not exist and fetch share users of new hashtap added in comment
		topicTimelineDao.mergeTimestampByMessageId(now, message.getId());

		// Add hashtags to make them clickable to enter search views
		for (Topic topic: messageParser.parseTopics(text, null)) {
			// Prevents a duplicate TopicTimeline for a topic already on the message. Existing rows
			// were already bumped to now above.
			TopicTimeline timeline = topicTimelineDao.queryByMessageAndTopic(message, topic);

			if (timeline == null) {
				persistTopicTimeline(quser, message, topic, now);
			}

			if (comment.getTopics() == null) {
				comment.setTopics(new ArrayList<Topic>());
			}
			comment.getTopics().add(topic);

			// The bot's topics are still attached to the comment, but they never pull in process
			// participants.
			if (quser.equals(WORKFLOW_BOT)) {
				continue;
			}

			Long processInstanceId = topic.parseProcessInstanceId();

			if (processInstanceId != null) {
				shareQusers.addAll(quserDao.findProcessInvolved(processInstanceId));
			}
		}

		// 1) Update the message timeline for all target users
		// 2) Add if a message timeline does not exist for target users
		timelineDao.mergeTimestampByMessageId(now, message.getId());

		for (Quser shareQuser: shareQusers) {
			Timeline timeline = timelineDao.queryByMessageIdAndQuser(message.getId(), shareQuser);

			if (timeline == null) {
				timeline = new Timeline(shareQuser, message, now, mentionedQusers.contains(shareQuser));
				timelineDao.persist(timeline);
			} else if (!timeline.getMentioned() && mentionedQusers.contains(shareQuser)) {
				timeline.setMentioned(true);
				timeline = timelineDao.merge(timeline);
			}
		}

		// Log comment to the timeline
		LogTimeline log = new LogTimeline(quser, comment, now);
		logTimelineDao.persist(log);

		if (files != null) {
			List<FeedFile> feedFiles = Lists.newArrayList();
			for (Long feedFileId: files) {
				// Attachments reference both the message and the comment, so deleteByCommentId can
				// find them later.
				FeedFile feedFile = feedFileService.persist(feedFileId, message, comment);
				if (feedFile != null) {
					feedFiles.add(feedFile);
				}
			}
			comment.setFiles(feedFiles);
		}
		if (links != null) {
			List<FeedLink> feedLinks = Lists.newArrayList();
			for (String link: links) {
				FeedLink feedLink = feedLinkService.parse(link);
				feedLinkService.persist(feedLink, message, comment);
				feedLinks.add(feedLink);
			}
			comment.setLinks(feedLinks);
		}

		feedNotificationService.notifyMentionedComment(comment, mentionedQusers);

		return comment;
	}

	@Transactional
	public Comment deleteComment(Quser quser, Long commentId) {
		Comment comment = commentDao.findOrException(commentId);

		if (comment.getQuserId().longValue() != quser.getId().longValue()) {
			throw new AuthorityViolationException();
		}

		Message message = messageDao.find(comment.getMessageId());

		// Index 0 is treated as the latest comment and index 1 as the one before it, so this
		// list's order is relied on below.
		List<Comment> comments = commentDao.findByMessageId(comment.getMessageId());

		if (message.getQuserId().longValue() != quser.getId().longValue()) {
			boolean delete = true;

			for (Comment aComment: comments) {
				if (aComment.getQuserId().longValue() == quser.getId().longValue()
						&& aComment.getId().longValue() != commentId.longValue()) {
					delete = false;
					break;
				}
			}

			if (delete) {
				// remove timeline if the commentor does not have other comments
				QuserTimeline quserTimeline = quserTimelineDao.queryByMessageIdAndQuser(message.getId(), quser);
				quserTimelineDao.remove(quserTimeline);
			}
		}

		// Update last comment times if comment to delete is actually the last comment of message
		if (comments.get(0).getId().longValue() == comment.getId().longValue()) {
			Timestamp newTimestamp;

			if (comments.size() >= 2) {
				message.setLastCommentId(comments.get(1).getId());
				newTimestamp = comments.get(1).getTimestamp();
				message.setLastCommentTime(newTimestamp);
			} else {
				message.setLastCommentId(null);
				message.setLastCommentTime(null);
				newTimestamp = message.getTimestamp();
			}

			messageDao.merge(message);

			// Update all timeline order because the latest comment is actually deleted
			timelineDao.mergeTimestampByMessageId(newTimestamp, message.getId());
			quserTimelineDao.mergeTimestampByMessageId(newTimestamp, message.getId());
			topicTimelineDao.mergeTimestampByMessageId(newTimestamp, message.getId());
		}

		// Likes, files and links of the comment go before the comment itself.
		likeDao.removeByCommentId(commentId);
		feedFileService.deleteByCommentId(commentId);
		feedLinkService.deleteByCommentId(commentId);
		commentDao.remove(comment);

		LogTimeline log = new LogTimeline(quser, comment, new CurrentTimestamp(), true);
		logTimelineDao.persist(log);

		return comment;
	}

	@Transactional
	public Topic addTopic(Quser quser, Long messageId, String topic) {
		Message message = messageDao.findOrException(messageId);

		Topic topicObj = topicDao.queryByName(topic);

		if (topicObj == null) {
			topicObj = new Topic(topic);
			topicDao.persist(topicObj);
		} else {
			TopicTimeline topicTimeline = topicTimelineDao.queryByMessageAndTopic(message, topicObj);

			if (topicTimeline != null) {
				return topicObj;
			}
		}

		Timestamp timestamp = new CurrentTimestamp();

		TopicTimeline topicTimeline = new TopicTimeline(topicObj, message, timestamp);
		topicTimelineDao.persist(topicTimeline);

		LogTimeline log = new LogTimeline(quser, message, topicObj, timestamp);
		logTimelineDao.persist(log);

		return topicObj;
	}

	@Transactional
	public Topic deleteTopic(Quser quser, Long messageId, Long topicId) {
		Topic topic = topicDao.findOrException(topicId);
		Message message = messageDao.findOrException(messageId);

		TopicTimeline topicTimeline = topicTimelineDao.queryByMessageAndTopic(message, topic);
		if (topicTimeline != null) {
			topicTimelineDao.remove(topicTimeline);
		}

		LogTimeline log = new LogTimeline(quser, message, topic, new CurrentTimestamp(), true);
		logTimelineDao.persist(log);

		return topic;
	}

	@Transactional
	public Like likeMessage(Quser quser, Long messageId) {
		Message message = messageDao.findOrException(messageId);

		// you cannot like event post
		if (Type.NOTIFICATION.equals(message.getType())) {
			return null;
		}

		Like like = likeDao.queryByQuserAndMessage(quser, message);

		if (like != null) {
			return like;
		}

		like = new Like(quser, message);
		return persistLike(quser, like);
	}

	@Transactional
	public Like likeComment(Quser quser, Long commentId) {
		Comment comment = commentDao.findOrException(commentId);

		Like like = likeDao.queryByQuserAndComment(quser, comment);

		if (like != null) {
			return like;
		}

		like = new Like(quser, comment);
		return persistLike(quser, like);
	}

	/**
	 * Shared by both like paths so every new like gets exactly one log entry.
	 */
	private Like persistLike(Quser quser, Like like) {
		likeDao.persist(like);

		LogTimeline log = new LogTimeline(quser, like, new CurrentTimestamp());
		logTimelineDao.persist(log);

		return like;
	}

	@Transactional
	public Like unlikeMessage(Quser quser, Long messageId) {
		Message message = messageDao.findOrException(messageId);

		Like like = likeDao.queryByQuserAndMessage(quser, message);

		if (like == null) {
			return null;
		}

		removeLike(quser, like);
		return like;
	}

	@Transactional
	public Like unlikeComment(Quser quser, Long commentId) {
		Comment comment = commentDao.findOrException(commentId);

		Like like = likeDao.queryByQuserAndComment(quser, comment);

		if (like == null) {
			return null;
		}

		removeLike(quser, like);
		return like;
	}

	private void removeLike(Quser quser, Like like) {
		likeDao.remove(like);

		LogTimeline log = new LogTimeline(quser, like, new CurrentTimestamp(), true);
		logTimelineDao.persist(log);
	}

	/**
	 * Names are copied into messages and comments, so a rename must rewrite every stored copy by
	 * user id.
	 */
	void updateQuserName(Quser quser) {
		messageDao.mergeQuserName(quser.getId(), quser.getName());
		commentDao.mergeQuserName(quser.getId(), quser.getName());
	}

	void updateQgroupName(Qgroup qgroup) {
		messageDao.mergeQgroupName(qgroup.getId(), qgroup.getName());
	}

	/**
	 * Only Timeline and QuserTimeline rows are removed. The user's messages, comments and likes
	 * stay.
	 */
	void deleteTimeline(Quser quser) {
		timelineDao.removeByQuser(quser);
		quserTimelineDao.removeByQuser(quser);
	}

}
