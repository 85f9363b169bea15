/*
 * Persistent comment stored in feed_comment and attached to a feed message through messageId. Its
 * stored fields are set once through the constructor and read through the Post interface. Topics,
 * likes, files and links are not persisted with it and stay null until a caller sets them after
 * loading.
 */
package com.pelvirio.bpms.core.model.feed;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.struts2.json.annotations.JSON;

@Entity
@Table(name = "feed_comment")
public class Comment implements Serializable, Post {

    /**
     * Splitting the string on spaces gives "$Rev:", "14533" and "$", so index 1 parses to 14533. A
     * string without a numeric second token would throw during class initialization.
     */
    private static final long serialVersionUID = Long.parseLong("$Rev: 14533 $".split(" ")[1]);

    @Id
    @GeneratedValue
    private Long id;

    @Column(name = "message_id", nullable = false)
    private Long messageId;

    @Column(name = "quser_id")
    private Long quserId;

    @Column(name = "quser_name")
    private String quserName;

    @Column(name = "context", length = 8000)
    private String context;

    @Column(name = "parsed_context", length = 8000)
    private String parsedContext;

    /**
     * Both timestamp and message_id are non-null columns, so a comment cannot be saved without
     * them.
     */
    @Column(name = "timestamp", nullable = false)
    private Timestamp timestamp;

    @Transient
    private List<Topic> topics;

    @Transient
    private List<Like> likes;

    @Transient
    private List<FeedFile> files;

    @Transient
    private List<FeedLink> links;

    public Comment() {

    }

    public Comment(Long messageId, Long quserId, String quserName, String context, String parsedContext,
                   Timestamp timestamp) {
        this.messageId = messageId;
        this.quserId = quserId;
        this.quserName = quserName;
        this.context = context;
        this.parsedContext = parsedContext;
        this.timestamp = timestamp;
    }

    /* GETTER & SETTER */

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public Long getMessageId() {
        return messageId;
    }

    @Override
    public Long getQuserId() {
        return quserId;
    }

    @Override
    public String getQuserName() {
        return quserName;
    }

    @Override
    public String getContext() {
        return context;
    }

    @Override
    public String getParsedContext() {
        // Falls back to the raw text when no parsed form was stored, and returns null only when
        // both fields are null.
        if (parsedContext == null) return context;
        return parsedContext;
    }

    @Override
    @JSON(format = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    public Timestamp getTimestamp() {
        return timestamp;
    }

    public List<Topic> getTopics() {
        return topics;
    }

    public void setTopics(List<Topic> topics) {
        this.topics = topics;
    }

    public List<Like> getLikes() {
        return likes;
    }

    public void setLikes(List<Like> likes) {
        this.likes = likes;
    }

    public void setFiles(List<FeedFile> files) {
        this.files = files;
    }

    public List<FeedFile> getFiles() {
        return files;
    }

    public void setLinks(List<FeedLink> links) {
        this.links = links;
    }

    public List<FeedLink> getLinks() {
        return links;
    }
}
