/*
 * Persistent top-level feed post stored in feed_message, optionally shared with a group and tagged
 * with a Type. Through Post it reads like a Comment, except that getMessageId returns its own id,
 * so a message and its comments share one thread key. lastCommentId and lastCommentTime are the
 * only stored fields that can change after construction. The transient lists are filled by callers
 * and never persisted.
 */
package com.pelvirio.bpms.core.model.feed;

import com.pelvirio.bpms.core.model.Qgroup;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.struts2.json.annotations.JSON;

@Entity
@Table(name = "feed_message")
public class Message implements Serializable, Post {

    public static enum Type {
        MESSAGE, ACTIVITY, NOTIFICATION
    }

    /**
     * Same parse as in Comment: the second space-separated token, 14533, becomes the serial
     * version UID.
     */
    private static final long serialVersionUID = Long.parseLong("$Rev: 14533 $".split(" ")[1]);

    @Id
    @GeneratedValue
    private Long id;

    @Column(name = "quser_id")
    private Long quserId;

    @Column(name = "quser_name")
    private String quserName;

    @Column(name = "context", length = 8000)
    private String context;

    @Column(name = "parsed_context", length = 8000)
    private String parsedContext;

    @Column(name = "share_qgroup_id")
    private Long shareQgroupId;

    @Column(name = "share_qgroup_name")
    private String shareQgroupName;

    @Column(name = "timestamp")
    private Timestamp timestamp;

    @Column(name = "type")
    @Enumerated
    private Type type = Type.MESSAGE;

    @Column(name = "last_comment_id")
    private Long lastCommentId;

    @Column(name = "last_comment_time")
    private Timestamp lastCommentTime;

    @Transient
    private List<Topic> topics;

    @Transient
    private List<Like> likes;

    @Transient
    private List<Comment> comments;

    @Transient
    private List<FeedFile> files;

    @Transient
    private List<FeedLink> links;

    public Message() {

    }

    public Message(Long quserId, String quserName, String context, String parsedContext, Qgroup shareQgroup,
                   Timestamp timestamp, Type type) {

        this.quserId = quserId;
        this.quserName = quserName;
        this.context = context;
        this.parsedContext = parsedContext;

        // A null group leaves both share fields null. Otherwise the group's id and name are copied
        // as they are at construction time.
        if (shareQgroup != null) {
            this.shareQgroupId = shareQgroup.getId();
            this.shareQgroupName = shareQgroup.getName();
        }

        this.timestamp = timestamp;
        this.type = type;
    }

    /* GETTER & SETTER */

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public Long getMessageId() {
        // A message is its own thread root, so it reports its id where a Comment reports its
        // parent's id; the value is null until the entity is persisted.
        return id;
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
        // Returns the raw context when no parsed text was stored, and returns null only if both
        // fields are null.
        if (parsedContext == null) return context;
        return parsedContext;
    }

    public Long getShareQgroupId() {
        return shareQgroupId;
    }

    public String getShareQgroupName() {
        return shareQgroupName;
    }

    @Override
    @JSON(format = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    public Timestamp getTimestamp() {
        return timestamp;
    }

    public Type getType() {
        return type;
    }

    public Long getLastCommentId() {
        return lastCommentId;
    }

    public void setLastCommentId(Long lastCommentId) {
        this.lastCommentId = lastCommentId;
    }

    /**
     * Uses the same millisecond pattern as getTimestamp, so both times serialize identically.
     */
    @JSON(format = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    public Timestamp getLastCommentTime() {
        return lastCommentTime;
    }

    public void setLastCommentTime(Timestamp lastCommentTime) {
        this.lastCommentTime = lastCommentTime;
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

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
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
