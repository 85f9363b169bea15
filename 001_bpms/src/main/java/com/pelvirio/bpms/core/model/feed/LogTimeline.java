/*
 * JPA entity for one activity log entry, stored in feed_log_timeline and inheriting id, message id
 * and timestamp from AbstractTimeline. Each constructor family sets type to one of four values and
 * fills the matching reference: message only, comment, like (with its comment id), or topic. Each
 * five-argument overload delegates to its four-argument form and then sets the delete flag, which
 * otherwise stays false.
 */
package com.pelvirio.bpms.core.model.feed;

import com.pelvirio.bpms.core.model.Quser;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.Table;

/**
 * 履歴タイムラインを表します。
 */
@Entity
@Table(name = "feed_log_timeline")
public class LogTimeline extends AbstractTimeline implements Serializable{
	/** serialVersionUID */
	private static final long serialVersionUID = Long
			.parseLong("$Rev: 14533 $".split(" ")[1]);
	public enum Type {
		MESSAGE,
		COMMENT,
		LIKE,
		TOPIC
	}

    @Column(name = "quser_id", nullable = false)
    private Long quserId;
    @Column(name = "comment_id")
    private Long commentId;
    @Column(name = "like_id")
    private Long likeId;
    @Column(name = "topic_id")
    private Long topicId;
    @Column(name = "delete")
    private boolean delete = false;
    @Column(name = "type")
    @Enumerated
    private Type type;

    public LogTimeline() {
    }

    public LogTimeline(Quser quser, Message message, Timestamp timestamp) {
        super(message, timestamp);
        this.quserId = quser.getId();
        this.type = Type.MESSAGE;
    }

    public LogTimeline(Quser quser, Message message, Timestamp timestamp, boolean delete) {
        this(quser, message, timestamp);
        this.delete = delete;
    }

    public LogTimeline(Quser quser, Comment comment, Timestamp timestamp) {
        // Takes the message id from the comment, because there is no Message object to pass to the
        // superclass.
        super(comment.getMessageId(), timestamp);
        this.quserId = quser.getId();
        this.commentId = comment.getId();
        this.type = Type.COMMENT;
    }

    public LogTimeline(Quser quser, Comment comment, Timestamp timestamp, boolean delete) {
        this(quser, comment, timestamp);
        this.delete = delete;
    }

    public LogTimeline(Quser quser, Like like, Timestamp timestamp) {
        super(like.getMessageId(), timestamp);
        this.quserId = quser.getId();
        // Copies the like's comment id, which is null for a message like.
        this.commentId = like.getCommentId();
        this.likeId = like.getId();
        this.type = Type.LIKE;
    }

    public LogTimeline(Quser quser, Like like, Timestamp timestamp, boolean delete) {
        this(quser, like, timestamp);
        this.delete = delete;
    }

    /**
     * This is the only constructor that accepts a null quser; it leaves quserId null.
     */
    public LogTimeline(Quser quser, Message message, Topic topic, Timestamp timestamp) {
        super(message, timestamp);
        this.quserId = quser != null ? quser.getId() : null;
        this.topicId = topic.getId();
        this.type = Type.TOPIC;
    }

    public LogTimeline(Quser quser, Message message, Topic topic, Timestamp timestamp, boolean delete) {
        this(quser, message, topic, timestamp);
        this.delete = delete;
    }

    public Long getCommentId() {
        return commentId;
    }

    public Long getLikeId() {
        return likeId;
    }

    public Long getTopicId() {
        return topicId;
    }

    public boolean isDelete() {
        return delete;
    }
}
