/*
 * Maps one row of the feed_link table through JPA; the getters and setters are the only behaviour,
 * and the message and comment are referenced by bare id columns rather than entity relations.
 */
package com.pelvirio.bpms.core.model.feed;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A link attached to a feed message, or to one of its comments when commentId is set.
 */
@Entity
@Table(name = "feed_link")
public class FeedLink implements Serializable {
	/**
	 * Filled in by the provider when the entity is persisted; with no setter it stays null on a
	 * new instance until then.
	 */
	@Id
	@GeneratedValue
	private Long id;
	@Column(name = "message_id")
	private Long messageId;
	@Column(name = "comment_id")
	private Long commentId;
	@Column(nullable = false, length = 1000)
	private String url;
	@Column(length = 1000)
	private String title;

	public Long getId() {
		return id;
	}

	public Long getMessageId() {
		return messageId;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public Long getCommentId() {
		return commentId;
	}

	public void setCommentId(Long commentId) {
		this.commentId = commentId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
