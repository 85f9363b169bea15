/*
 * JPA entity for a like, stored in feed_like. The user's id and name are copied when it is
 * created, so a later change to the user's name does not update this row. The constructors decide
 * the target: a message like fills only messageId, and a comment like also fills commentId.
 */
package com.pelvirio.bpms.core.model.feed;

import com.pelvirio.bpms.core.model.Quser;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * いいね！
 */
@Entity
@Table(name = "feed_like")
public class Like implements Serializable{
	/** serialVersionUID */
	private static final long serialVersionUID = Long
			.parseLong("$Rev: 14533 $".split(" ")[1]);
	@Id
    @GeneratedValue
    private Long id;

    @Column(name = "quser_id", nullable = false)
    private Long quserId;

    @Column(name = "quser_name", length=1000)
    private String quserName;

    @Column(name = "message_id")
    private Long messageId;

    @Column(name = "comment_id")
    private Long commentId;

    public Like() {
    }

    /**
     * Liking a message leaves commentId null.
     */
    public Like(Quser quser, Message message) {
        this.quserId = quser.getId();
        this.quserName = quser.getName();
        this.messageId = message.getId();
    }

    /**
     * Stores the comment's parent message id as well, so messageId is set for both kinds of like.
     */
    public Like(Quser quser, Comment comment) {
        this.quserId = quser.getId();
        this.quserName = quser.getName();
        this.messageId = comment.getMessageId();
        this.commentId = comment.getId();
    }

    public Long getId() {
        return id;
    }

    public Long getQuserId() {
        return quserId;
    }

    public String getQuserName() {
        return quserName;
    }

    public Long getMessageId() {
        return messageId;
    }

    public Long getCommentId() {
        return commentId;
    }
}
