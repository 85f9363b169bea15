/*
 * Loads feed messages for one user's timeline, a topic, a user, the user's mentions or liked
 * messages, and reports what changed after a given time so a client can refresh what it already
 * shows. The timeline and mention queries are built as JPQL text plus a named-parameter map and
 * run through a JpaTemplate; the other loads go through DAOs. Every load path then hands its list
 * to embedLikesTopicsComments, which fills in topics, comments, likes, files and links on the
 * returned entities in place. The change methods read LogTimeline rows for the caller's known
 * message ids within a time window and return id lists or maps keyed "news", "unlikes" or
 * "deleted". Apart from the injected DAOs and factory, no state is shared between calls.
 */
package com.pelvirio.bpms.core.service.feed;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.feed.CommentDao;
import com.pelvirio.bpms.core.dao.feed.FeedFileDao;
import com.pelvirio.bpms.core.dao.feed.FeedLinkDao;
import com.pelvirio.bpms.core.dao.feed.LikeDao;
import com.pelvirio.bpms.core.dao.feed.LogTimelineDao;
import com.pelvirio.bpms.core.dao.feed.MessageDao;
import com.pelvirio.bpms.core.dao.feed.TopicDao;
import com.pelvirio.bpms.core.dao.feed.TopicTimelineDao;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.feed.Comment;
import com.pelvirio.bpms.core.model.feed.FeedFile;
import com.pelvirio.bpms.core.model.feed.FeedLink;
import com.pelvirio.bpms.core.model.feed.Like;
import com.pelvirio.bpms.core.model.feed.LogTimeline;
import com.pelvirio.bpms.core.model.feed.Message;
import com.pelvirio.bpms.core.model.feed.Topic;
import com.pelvirio.bpms.core.model.feed.TopicTimeline;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaCallback;
import org.springframework.orm.jpa.JpaTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class TimelineService {

	@Autowired
	private MessageDao messageDao;

	@Autowired
	private CommentDao commentDao;

	@Autowired
	private LogTimelineDao logTimelineDao;

	@Autowired
	private TopicDao topicDao;

	@Autowired
	private QuserDao quserDao;

	@Autowired
	private TopicTimelineDao topicTimelineDao;

	@Autowired
	private LikeDao likeDao;

	@Autowired
	private FeedFileDao feedFileDao;

	@Autowired
	private FeedLinkDao feedLinkDao;

	@Autowired
	private EntityManagerFactory entityManagerFactory;


	/**
	 * Shared FROM/WHERE part of the mention queries. It starts with a space so it can follow
	 * either "select m" or "select count(m)". It drops NOTIFICATION-type messages and keeps only
	 * timeline rows flagged as mentioning the bound :quser.
	 */
	private static final String SQL_FROM_WHERE_MENTIONED = " from Message m, Timeline t where m.id = t.messageId" +
			" and m.type != com.pelvirio.bpms.core.model.feed.Message$Type.NOTIFICATION" +
			" and t.mentioned = true and t.quser = :quser";

	/**
	 * A new template is built on every call around the injected factory, so no template instance
	 * is shared between queries.
	 */
	private JpaTemplate getJpaTemplate() {
		return new JpaTemplate(entityManagerFactory);
	}

	/**
	 * ロード処理
	 */
	@Transactional(readOnly = true)
	public List<Message> findMessagesInTimeline(Integer limit, final Quser quser, final Timestamp to) {
		// Passing a null from and asc=false gives the newest rows strictly before `to`, at most
		// `limit` of them.
		return findMessagesInTimeline(quser, to, null, false, limit);
	}

	@Transactional(readOnly = true)
	public List<Message> findMessagesInTimeline(final Quser quser, final Timestamp to,
			final Timestamp from, final boolean asc, final Integer limit) {
		final Map<String, Object> params = Maps.newHashMap();

		final StringBuilder jpql = new StringBuilder();
		jpql.append("select m from Message m, Timeline t");
		// The `to` bound is exclusive, so a client paging backwards can pass the oldest timestamp
		// it already holds without receiving that row again.
		jpql.append(" where m.id = t.messageId and t.quser = :quser and t.timestamp < :to");

		params.put("quser", quser);
		params.put("to", to);

		// When given, the `from` bound is inclusive, so the window is [from, to).
		if (from != null) {
			jpql.append(" and t.timestamp >= :from");
			params.put("from", from);
		}

		jpql.append(" order by t.timestamp");

		// Ordering is by the timeline row's timestamp rather than the message's own, so the feed
		// follows when the entry reached this user's timeline.
		if (!asc) {
			jpql.append(" desc");
		}

		// Enrichment must run after the query, because embedLikesTopicsComments matches child rows
		// against the ids of exactly these loaded messages.
		final List<Message> messages = findMessages(jpql, params, limit);

		/*
		 * 添付、コメント、いいね等を含むメッセージのパース
		 */
		embedLikesTopicsComments(messages);

		return messages;
	}

	/**
	 * Shared executor for the select queries. The JPQL text and every named parameter it uses must
	 * be in params; a key that has no placeholder in the text would fail at setParameter.
	 */
	private List<Message> findMessages(final StringBuilder jpql, final Map<String, Object> params,
			final Integer limit) {
		return getJpaTemplate().executeFind(new JpaCallback() {
			@Override
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Query query = em.createQuery(jpql.toString());

				// A null limit means no paging at all; otherwise results start at the first row
				// and are capped at limit.
				if (limit != null) {
					query.setFirstResult(0);
					query.setMaxResults(limit);
				}

				for (Map.Entry<String, Object> param : params.entrySet()) {
					query.setParameter(param.getKey(), param.getValue());
				}

				return query.getResultList();
			}
		});
	}

	/**
	 * Counts timeline messages that are new to the client: posted at or after `from` and not among
	 * messageIds, or commented on at or after `from` by a comment not among commentIds.
	 */
	public long countMessagesInTimeline(final Quser quser, final Timestamp from,
			final Collection<Long> messageIds, final Collection<Long> commentIds) {
		final StringBuilder jpql = new StringBuilder();
		final Map<String, Object> params = Maps.newHashMap();

		jpql.append("select count(m) from Message m, Timeline t where m.id = t.messageId and t.quser = :quser");
		params.put("quser", quser);

		makeJpql(jpql, params, from, messageIds, commentIds);

		return countMessages(jpql, params);
	}

	/**
	 * Appends one parenthesised OR group to a query that already ends in a WHERE clause. The same
	 * :timestamp value bounds both the message branch and the comment subquery. The exclusion
	 * lists are added only when non-empty, which keeps an empty collection from producing "not in
	 * ()". Example: from=T, messageIds={5}, no commentIds gives "and (m.timestamp >= :timestamp
	 * and m.id not in (:messageIds) or m.id in (select c.messageId from Comment c where
	 * c.timestamp>= :timestamp))".
	 */
	private void makeJpql(final StringBuilder jpql, final Map<String, Object> params, final Timestamp from,
			final Collection<Long> messageIds, final Collection<Long> commentIds) {
		/*
		 * from以降に投稿されたメッセージ（既知のIDを除く）、またはfrom以降にコメントされたメッセージ
		 */
		jpql.append(" and (m.timestamp >= :timestamp");
		params.put("timestamp", from);

		if (messageIds != null && !messageIds.isEmpty()) {
			jpql.append(" and m.id not in (:messageIds)");
			params.put("messageIds", messageIds);
		}

		// Because AND binds tighter than OR in JPQL, the message-id exclusion applies only to the
		// first branch; a known message still counts if it received a comment in the window.
		jpql.append(" or m.id in (select c.messageId from Comment c where c.timestamp>= :timestamp");
		if (commentIds != null && !commentIds.isEmpty()) {
			jpql.append(" and c.id not in (:commentIds)");
			params.put("commentIds", commentIds);
		}

		// Closes the subquery and then the group opened with " and (".
		jpql.append("))");
	}

	/**
	 * Runs a single-value count query. A missing result is reported as 0 rather than as an
	 * exception.
	 */
	private long countMessages(final StringBuilder jpql, final Map<String, Object> params) {
		return getJpaTemplate().execute(new JpaCallback<Long>() {
			public Long doInJpa(EntityManager em)
					throws PersistenceException {
				Query query = em.createQuery(jpql.toString());

				for (Map.Entry<String, Object> param : params.entrySet()) {
					query.setParameter(param.getKey(), param.getValue());
				}

				try {
					return (Long) query.getSingleResult();
				} catch (NoResultException e) {
					return 0L;
				}
			}
		});
	}

	/**
	 * Returns the ids of those known messages whose deletion was logged between from and to. With
	 * a null or empty messageIds the DAO is not called and an empty list comes back.
	 */
	public List<Long> findDeletedMessageIds(final Collection<Long> messageIds,
			final Timestamp from, final Timestamp to) {
		ArrayList<Long> deletedIds = Lists.newArrayList();
		if (messageIds != null && !messageIds.isEmpty()) {
			for (LogTimeline log : logTimelineDao.findDeletedMessages(messageIds, from, to)) {
				deletedIds.add(log.getMessageId());
			}

			return deletedIds;
		} else {
			return deletedIds;
		}
	}

	/**
	 * Same shape as findDeletedMessageIds, but it collects the comment ids from logged comment
	 * deletions on the given messages.
	 */
	public List<Long> findDeletedCommentIds(final Collection<Long> messageIds,
			final Timestamp from, final Timestamp to) {
		ArrayList<Long> commentIds = Lists.newArrayList();
		if (messageIds != null && !messageIds.isEmpty()) {
			for (LogTimeline log : logTimelineDao.findDeletedComments(messageIds, from, to)) {
				commentIds.add(log.getCommentId());
			}

			return commentIds;
		} else {
			return commentIds;
		}
	}

	/**
	 * Builds "news" (Like entities added in the window) and "unlikes" (like ids removed in the
	 * window). Both keys are always present, holding empty lists when messageIds is null or empty.
	 */
	public Map<String, List> findNewLikesAndUnlikes(final Collection<Long> messageIds,
			final Timestamp from, final Timestamp to) {
		Map<String, List> map = Maps.newHashMap();
		if (messageIds != null && !messageIds.isEmpty()) {
			List<Long> likes = Lists.newArrayList();
			List<Long> unlikes = Lists.newArrayList();
			for (LogTimeline log : logTimelineDao.findLikes(messageIds, from, to)) {
				if (log.isDelete()) {
					unlikes.add(log.getLikeId());
				} else {
					likes.add(log.getLikeId());
				}
			}

			// A like both added and removed inside the window cancels out and is dropped from both
			// lists. Example: likes=[7,8], unlikes=[8,9] leaves likes=[7] and unlikes=[9].
			// List.remove(Object) removes only one occurrence, so each unlike cancels at most one
			// add.
			Iterator<Long> i = unlikes.iterator();
			while (i.hasNext()) {
				Long unlike = i.next();
				if (likes.contains(unlike)) {
					likes.remove(unlike);
					i.remove();
				}
			}

			// Calling findByIds is skipped for an empty id list.
			if (likes.isEmpty()) {
				map.put("news", Lists.<Like>newArrayList());
			} else {
				map.put("news", likeDao.findByIds(likes));
			}
			map.put("unlikes", unlikes);

			return map;
		} else {
			map.put("news", Lists.<Like>newArrayList());
			map.put("unlikes", Lists.<Long>newArrayList());

			return map;
		}
	}

	/**
	 * For each message/topic pair only its last log row in the returned list counts. Added topics
	 * go to "news" as {messageId, topic}, removed ones to "deleted" as {messageId, topicId}. Both
	 * keys are always in the result, even when messageIds is null or empty.
	 */
	public Map<String, List> findNewAndDeletedTopics(Collection<Long> messageIds, Timestamp from, Timestamp to) {

		List<Map<String, Object>> newTopics = Lists.newArrayList();
		List<Map<String, Long>> deletedTopics = Lists.newArrayList();

		Map<String, List> newAndDeleted = Maps.newHashMap();
		newAndDeleted.put("news", newTopics);
		newAndDeleted.put("deleted", deletedTopics);

		if (messageIds != null && !messageIds.isEmpty()) {
			List<LogTimeline> logs = logTimelineDao.findTopics(messageIds, from, to);

			// i tracks the iterator's position so the inner loop can scan only the rows after the
			// current one.
			int i = 0;
			for (Iterator<LogTimeline> itr = logs.iterator(); itr.hasNext(); ) {
				final LogTimeline log = itr.next();

				// 同じメッセージ・トピックの後続ログがあれば、このログは無視する
				boolean superseded = false;
				// Example: logs for (message 1, topic 3) in the order [add, delete, add]. The
				// first two rows find a later match and are skipped, and only the final add is
				// reported. The scan is quadratic in the number of logs.
				for (int j = i + 1; j < logs.size(); j++) {
					if (logs.get(j).getMessageId().longValue() == log.getMessageId().longValue() &&
							logs.get(j).getTopicId().longValue() == log.getTopicId().longValue()) {
						superseded = true;
						break;
					}
				}

				if (!superseded) {
					if (!log.isDelete()) {
						// A topic that no longer resolves is left out of "news" instead of
						// producing an entry with a null topic.
						Topic topic = topicDao.find(log.getTopicId());
						if (topic != null) {
							Map<String, Object> map = Maps.newHashMap();
							map.put("messageId", log.getMessageId());
							map.put("topic", topic);
							newTopics.add(map);
						}
					} else {
						Map<String, Long> map = Maps.newHashMap();
						map.put("messageId", log.getMessageId());
						map.put("topicId", log.getTopicId());
						deletedTopics.add(map);
					}
				}

				i++;
			}

			return newAndDeleted;
		} else {
			return newAndDeleted;
		}
	}

	/**
	 * Returns an empty list or a one-element list, so callers can handle the result like any other
	 * feed page, with everything attached.
	 */
	@Transactional
	public List<Message> findMessage(Long messageId) {
		Message message = messageDao.find(messageId);
		if (message == null) {
			return Lists.newArrayList();
		} else {
			final List<Message> messages = Lists.newArrayList(message);

			/*
			 * 添付、コメント、いいね等を含むメッセージのパース
			 */
			embedLikesTopicsComments(messages);

			return messages;
		}
	}

	@Transactional(readOnly = true)
	public List<Message> findMessagesInTopicTimeline(final int limit,
			final String topic, final Timestamp to) {
		Topic topicObj = topicDao.queryByName(topic);
		if (topicObj == null) {
			return Lists.newArrayList();
		}
		// The page always starts at row 0; older pages are reached by passing a smaller `to`.
		final List<Message> messages = messageDao.pageFindInTopicTimeline(0, limit, topicObj, to);

		/*
		 * 添付、コメント、いいね等を含むメッセージのパース
		 */
		embedLikesTopicsComments(messages);

		return messages;
	}

	/**
	 * Decides whether the topic's latest activity came from someone other than quser. It fetches
	 * one message of type MESSAGE and one comment from the DAOs' first pages and compares
	 * whichever is newer. When the timestamps are equal the comment decides.
	 */
	@Transactional(readOnly = true)
	public boolean hasNewMessagesInTopicTimeline(Quser quser, String topic) {
		Topic topicObj = topicDao.queryByName(topic);
		if (topicObj == null) {
			return false;
		}
		List<Message> messages = messageDao.pageFindByTypeInTopicTimeline(0, 1, topicObj, Message.Type.MESSAGE);
		List<Comment> comments = commentDao.pageFindInTopicTimeline(0, 1, topicObj);
		// With neither a message nor a comment there is nothing new. If only one kind exists, its
		// author alone decides the result.
		if (messages.isEmpty() && comments.isEmpty()) {
			return false;
		} else if (messages.isEmpty()) {
			Comment lastComment = comments.get(0);
			if (lastComment.getQuserId().longValue() != quser.getId().longValue()) {
				return true;
			} else {
				return false;
			}
		} else {
			Message lastMessage = messages.get(0);
			if (comments.isEmpty()) {
				if (lastMessage.getQuserId().longValue() != quser.getId().longValue()) {
					return true;
				} else {
					return false;
				}
			} else {
				Comment lastComment = comments.get(0);
				// Example: a message at 10:00 by user A and a comment at 10:05 by the caller. The
				// comment is newer and was written by the caller, so the result is false.
				if (lastMessage.getTimestamp().getTime() > lastComment.getTimestamp().getTime()) {
					if (lastMessage.getQuserId().longValue() != quser.getId().longValue()) {
						return true;
					} else {
						return false;
					}
				} else if (lastComment.getQuserId().longValue() != quser.getId().longValue()) {
					return true;
				} else {
					return false;
				}
			}
		}
	}

	@Transactional(readOnly = true)
	public List<Message> findMessagesInQuserTimeline(final int limit,
			final Long quserId, final Timestamp to) {
		// An unknown user id yields an empty page rather than an error.
		Quser quser = quserDao.find(quserId);
		if (quser == null) {
			return Lists.newArrayList();
		}
		final List<Message> messages = messageDao.pageFindInQuserTimeline(0, limit, quser, to);

		/*
		 * 添付、コメント、いいね等を含むメッセージのパース
		 */
		embedLikesTopicsComments(messages);

		return messages;
	}

	/**
	 * 自分がmentionされたものだけ取ってくる
	 */

	@Transactional(readOnly = true)
	public List<Message> findMentionedMessagesInTimeline(final Quser quser, final Timestamp to,
			final Timestamp from, final boolean asc, final Integer limit) {
		// Mirrors findMessagesInTimeline, with the same exclusive `to`, inclusive `from` and
		// null-limit rules, but filtered to the mention rows defined by SQL_FROM_WHERE_MENTIONED.
		final Map<String, Object> params = Maps.newHashMap();

		final StringBuilder jpql = new StringBuilder();
		jpql.append("select m")
				.append(SQL_FROM_WHERE_MENTIONED)
				.append(" and t.timestamp < :to");

		params.put("quser", quser);
		params.put("to", to);

		if (from != null) {
			jpql.append(" and t.timestamp >= :from");
			params.put("from", from);
		}

		jpql.append(" order by t.timestamp");

		if (!asc) {
			jpql.append(" desc");
		}

		final List<Message> messages = findMessages(jpql, params, limit);

		/*
		 * 添付、コメント、いいね等を含むメッセージのパース
		 */
		embedLikesTopicsComments(messages);

		return messages;
	}

	/**
	 * Counting counterpart of findMentionedMessagesInTimeline. It reuses makeJpql, so it counts
	 * the same way as countMessagesInTimeline: new or newly commented messages, restricted to
	 * mentions.
	 */
	public long countMentionedMessagesInTimeline(final Quser quser, final Timestamp from,
			final Collection<Long> messageIds, final Collection<Long> commentIds) {
		final StringBuilder jpql = new StringBuilder();
		final Map<String, Object> params = Maps.newHashMap();

		jpql.append("select count(m)")
				.append(SQL_FROM_WHERE_MENTIONED);
		params.put("quser", quser);

		makeJpql(jpql, params, from, messageIds, commentIds);

		return countMessages(jpql, params);
	}

	@Transactional(readOnly = true)
	public List<Message> findLikedMessagesInTimeline(int limit, Quser quser, Timestamp to) {
		// Paging and filtering live entirely in the DAO; this method adds only the enrichment.
		final List<Message> messages = messageDao.pageFindLikedInTimeline(0, limit, quser, to);

		/*
		 * 添付、コメント、いいね等を含むメッセージのパース
		 */
		embedLikesTopicsComments(messages);

		return messages;
	}

	/**
	 * Mutates the given Message entities in place and returns nothing. Each child list is created
	 * lazily, only when a first item arrives, so a message with no topics or likes keeps a null
	 * list rather than an empty one.
	 */
	private void embedLikesTopicsComments(List<Message> messages) {

		// Returning early avoids passing an empty message list to the DAO lookups.
		if (messages.size() == 0) {
			return;
		}

		// トピックの追加
		for (TopicTimeline topicTimeline : topicTimelineDao.findByMessages(messages)) {
			// A message that appears in several topic timelines collects one Topic per row.
			final Topic topic = topicTimeline.getTopic();
			Message message = findMessage(messages, topicTimeline.getMessageId());
			if (message.getTopics() == null) {
				message.setTopics(new ArrayList<Topic>());
			}
			message.getTopics().add(topic);
		}
		//コメントの追加
		for (Message message : messages) {
			// Comments are loaded only for messages that record a last comment id; for the others,
			// getComments is left untouched.
			if (message.getLastCommentId() != null) {
				message.setComments(commentDao.findByMessageId(message.getId()));
			}
		}
		//いいねの追加
		for (Like like : likeDao.findByMessages(messages)) {
			// Comments must already be loaded at this point: a like with a comment id is attached
			// to that comment inside message.getComments(), and it is skipped when the message has
			// no loaded comments.
			Message message = findMessage(messages, like.getMessageId());
			if (like.getCommentId() == null) {
				if (message.getLikes() == null) {
					message.setLikes(new ArrayList<Like>());
				}
				message.getLikes().add(like);
			} else {
				// Comment-level likes on a message whose comments were not loaded above are left
				// out entirely.
				if (message.getComments() != null) {
					Comment comment =
							findComment(message.getComments(), like.getCommentId());
					if (comment.getLikes() == null) {
						comment.setLikes(new ArrayList<Like>());
					}
					comment.getLikes().add(like);
				}

			}
		}
		//ファイルの追加
		for (FeedFile feedFile : feedFileDao.findByMessages(messages)) {
			// Files are routed like likes: a null comment id attaches the file to the message,
			// otherwise it goes on the matching loaded comment.
			Message message = findMessage(messages, feedFile.getMessageId());
			if (feedFile.getCommentId() == null) {
				if (message.getFiles() == null) {
					message.setFiles(new ArrayList<FeedFile>());
				}
				message.getFiles().add(feedFile);
			} else {
				if (message.getComments() != null) {
					Comment comment =
							findComment(message.getComments(), feedFile.getCommentId());
					if (comment.getFiles() == null) {
						comment.setFiles(new ArrayList<FeedFile>());
					}
					comment.getFiles().add(feedFile);
				}
			}
		}
		//リンクの追加
		for (FeedLink feedLink : feedLinkDao.findByMessages(messages)) {
			// Links follow the same message-or-comment routing as likes and files.
			Message message = findMessage(messages, feedLink.getMessageId());
			if (feedLink.getCommentId() == null) {
				if (message.getLinks() == null) {
					message.setLinks(new ArrayList<FeedLink>());
				}
				message.getLinks().add(feedLink);
			} else {
				if (message.getComments() != null) {
					Comment comment =
							findComment(message.getComments(), feedLink.getCommentId());
					if (comment.getLinks() == null) {
						comment.setLinks(new ArrayList<FeedLink>());
					}
					comment.getLinks().add(feedLink);
				}
			}
		}
	}

	/**
	 * Linear search by id equality. Iterables.find without a default throws NoSuchElementException
	 * when no message matches.
	 */
	private Message findMessage(List<Message> messages, final Long messageId) {
		return Iterables.find(messages, new Predicate<Message>() {
			public boolean apply(Message input) {
				return input.getId().equals(messageId);
			}
		});
	}


	/**
	 * Linear search by id. The null default makes it return null when no comment matches.
	 */
	private Comment findComment(List<Comment> comments, final Long commentId) {
		return Iterables.find(comments, new Predicate<Comment>() {
			public boolean apply(Comment input) {
				return input.getId().equals(commentId);
			}
		}, null);
	}

}
