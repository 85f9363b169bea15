/*
 * Sends feed notification emails: a mention email as soon as a message or comment mentions
 * someone, and on a Quartz schedule one digest per message owner of the comments other users left
 * in a time window. Each of the three kinds can be turned off per user through metadata values "1"
 * and "0". notifyCommentedMessage groups the comments by message owner, then by message, and calls
 * sendEmail once per owner who has the setting on. Emails are queued through EmailService, and
 * build or runtime failures are logged rather than thrown so one recipient cannot stop the rest.
 */
package com.pelvirio.bpms.core.service.feed;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.feed.CommentDao;
import com.pelvirio.bpms.core.dao.feed.MessageDao;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.feed.Comment;
import com.pelvirio.bpms.core.model.feed.Message;
import com.pelvirio.bpms.core.service.MetadataService;
import com.pelvirio.bpms.core.timer.SpringJob;
import com.pelvirio.bpms.mail.EmailAddress;
import com.pelvirio.bpms.mail.EmailAddressType;
import com.pelvirio.bpms.mail.EmailBuildException;
import com.pelvirio.bpms.mail.EmailMessage;
import com.pelvirio.bpms.mail.EmailMessageProducer;
import com.pelvirio.bpms.mail.EmailService;
import com.pelvirio.bpms.mail.MailFormat;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FeedNotificationService {

	@Autowired
	private MessageParser messageParser;
	@Autowired
	private MessageDao messageDao;
	@Autowired
	private CommentDao commentDao;
	@Autowired
	private QuserDao quserDao;
	@Autowired
	private QbpmConfiguration qbpmConfiguration;
	@Autowired
	private EmailMessageProducer emailMessageProducer;
	@Autowired
	private EmailService emailService;
	@Autowired
	private MetadataService metadataService;

	private static final Logger log = LoggerFactory
			.getLogger(FeedNotificationService.class);

	public boolean getNotificationMentioned(Quser quser) {
		return getNotification(quser, "feed_notification_mentioned");
	}

	public boolean getNotificationCommented(Quser quser) {
		return getNotification(quser, "feed_notification_commented");
	}

	public boolean getNotificationLiked(Quser quser) {
		return getNotification(quser, "feed_notification_liked");
	}

	/**
	 * Kept as the user's metadata "1" or "0"; a setting never saved reads as on.
	 */
	private boolean getNotification(Quser quser, String key) {
		return !"0".equals(metadataService.getQuserMetadataString(quser, key));
	}

	@Transactional
	public void setNotification(Quser quser, boolean mentioned, boolean commented, boolean liked) {
		// All three settings are written on each call, so callers must pass the full set.
		metadataService.setQuserMetadata(quser, "feed_notification_mentioned", mentioned ? "1" : "0");
		metadataService.setQuserMetadata(quser, "feed_notification_commented", commented ? "1" : "0");
		metadataService.setQuserMetadata(quser, "feed_notification_liked", liked ? "1" : "0");
	}

	@Transactional(readOnly = true)
	public void notifyMentionedMessage(Message message, Set<Quser> mentionedQusers) {
		// Only messages of type MESSAGE send mention mail; other message types return silently.
		if (message.getType() != Message.Type.MESSAGE) {
			return;
		}
		for (Quser mention : mentionedQusers) {
			// Ids are compared as long values so authors are never mailed about mentioning
			// themselves; Long objects compared with == could differ even for equal ids.
			if(mention.getId().longValue() == message.getQuserId().longValue()) {
				continue;
			}
			this.sendNotifyMentionedMail(mention, message.getQuserName(),
					message.getContext(), message.getId());
		}
	}

	@Transactional(readOnly = true)
	public void notifyMentionedComment(Comment comment, Set<Quser> mentionedQusers) {
		for (Quser mention : mentionedQusers) {
			if(mention.getId().longValue() == comment.getQuserId().longValue()) {
				continue;
			}
			// For a comment the parent message id is sent, so the email points at the message the
			// comment belongs to.
			this.sendNotifyMentionedMail(mention, comment.getQuserName(),
					comment.getContext(), comment.getMessageId());
		}
	}

	private void sendNotifyMentionedMail(Quser mention, String senderName,
			String context, Long messageId) {
		// The recipient's mention setting is checked here, once per mentioned user.
		if (!getNotificationMentioned(mention)) {
			return;
		}
		Map<String, Object> arguments = new HashMap<>();
		arguments.put("senderName", senderName);
		arguments.put("context", context);
		arguments.put("messageId", messageId);
		arguments.put("contextPath", qbpmConfiguration.getContextPath());
		try {
			EmailMessage email = this.emailMessageProducer.produce(
					"feedOnMentioned", mention.getLocale(), MailFormat.PLAIN,
					arguments);
			EmailAddress to = new EmailAddress(EmailAddressType.To,
					mention.getEmail(), mention.getName());
			email.addRecipient(to);
			this.emailService.enqueue(email);
		} catch (EmailBuildException e) {
			if (log.isWarnEnabled()) {
				log.warn(e.getMessage(), e);
			}
		} catch (RuntimeException e) {
			if (log.isWarnEnabled()) {
				log.warn(e.getMessage(), e);
			}
		}
	}

	@Transactional
	public void notifyCommentedMessage(Date from, Date to) {
		Timestamp toStamp = new Timestamp(to.getTime());
		Timestamp fromStamp = null;
		// With no start, as on the job's first firing, the window is the day before the end; an
		// end of 10:00 gives a start of 10:00 the previous day.
		if (from == null) {
			fromStamp = new Timestamp(to.getTime() - (24 * 60 * 60 * 1000));
		} else {
			fromStamp = new Timestamp(from.getTime());
		}
		// Linked maps keep first-seen order for owners and messages; grouping relies on how Quser
		// and Message compare as map keys.
		Map<Quser, Map<Message, List<Comment>>> mapByQuser = Maps
				.newLinkedHashMap();

		for (Comment comment : this.commentDao.findByOtherQusers(fromStamp,
				toStamp)) {
			Message message = this.messageDao.find(comment.getMessageId());
			// Comments whose message or message owner no longer exists are skipped.
			if (message == null) {
				continue;
			}
			Quser quser = this.quserDao.find(message.getQuserId());
			if (quser == null) {
				continue;
			}
			if (mapByQuser.containsKey(quser)) {
				Map<Message, List<Comment>> mapByMessage = mapByQuser.get(quser);
				if (mapByMessage.containsKey(message)) {
					mapByMessage.get(message).add(comment);
				} else {
					mapByMessage.put(message, Lists.newArrayList(comment));
				}
			} else {
				Map<Message, List<Comment>> mapByMessage = Maps
						.newLinkedHashMap();
				mapByQuser.put(quser, mapByMessage);
				mapByMessage.put(message, Lists.newArrayList(comment));
			}
		}
		for (Map.Entry<Quser, Map<Message, List<Comment>>> entry : mapByQuser
				.entrySet()) {
			// The commented setting is checked after grouping, so a user who turned it off gets no
			// digest even though their comments were collected.
			if (!getNotificationCommented(entry.getKey())) {
				continue;
			}
			this.sendEmail(entry.getKey(), entry.getValue());
		}
	}

	private void sendEmail(Quser quser,
			Map<Message, List<Comment>> mapByMessage) {
		Map<String, Object> arguments = new HashMap<>();
		List<Message> messages = Lists.newArrayList();
		// Keyed by the message id as a string, holding the distinct commenter names: two comments
		// by the same user on message 5 give {"5": {that name}}.
		Map<String, HashSet<String>> senders = Maps.newHashMap();
		for (Map.Entry<Message, List<Comment>> entry : mapByMessage.entrySet()) {
			messages.add(entry.getKey());
			HashSet<String> someSenders = Sets.newHashSet();
			for (Comment comment : entry.getValue()) {
				someSenders.add(comment.getQuserName());
			}
			// The id is turned into a string key, e.g. 5 becomes "5", so the email template can
			// find a message's senders by it.
			senders.put(entry.getKey().getId().toString(), someSenders);
		}
		arguments.put("messages", messages);
		arguments.put("senders", senders);
		arguments.put("contextPath", qbpmConfiguration.getContextPath());
		try {
			EmailMessage email = this.emailMessageProducer.produce(
					"feedOnCommented", quser.getLocale(), MailFormat.PLAIN,
					arguments);
			EmailAddress toAddress = new EmailAddress(EmailAddressType.To,
					quser.getEmail(), quser.getName());
			email.addRecipient(toAddress);
			this.emailService.enqueue(email);
		} catch (EmailBuildException e) {
			if (log.isWarnEnabled()) {
				log.warn(e.getMessage(), e);
			}
		} catch (RuntimeException e) {
			if (log.isWarnEnabled()) {
				log.warn(e.getMessage(), e);
			}
		}
	}

	/**
	 * Quartz job that passes the previous and current fire times as the window, so consecutive
	 * runs cover adjacent periods without overlap.
	 */
	public static class NotifyCommentJob extends SpringJob {
		@Override
		public void execute(JobExecutionContext context)
				throws JobExecutionException {
			Date previous = context.getPreviousFireTime();
			Date now = context.getFireTime();
			// The service bean is fetched from the Spring application context, and its
			// transactional method is called on that bean.
			FeedNotificationService feedNotificationService = getApplicationContext(
					context).getBean(FeedNotificationService.class);
			feedNotificationService.notifyCommentedMessage(previous, now);
		}
	}

}
