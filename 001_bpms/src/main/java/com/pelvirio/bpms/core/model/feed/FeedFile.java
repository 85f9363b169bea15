/*
 * JPA entity for a file attached to a message or comment, stored in feed_file. Besides the column
 * accessors it adds computed getters whose Struts2 JSON annotations decide what reaches JSON
 * output: the URL-encoded base name, an image flag and a readable size are included, while the
 * storage path and the temporary flag are left out.
 */
package com.pelvirio.bpms.core.model.feed;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang.xwork.builder.ToStringBuilder;
import org.apache.commons.lang.xwork.builder.ToStringStyle;
import org.apache.struts2.json.annotations.JSON;

/**
 * メッセージ添付ファイル
 */
@Entity
@Table(name = "feed_file")
public class FeedFile implements Serializable {
	@Id
	@GeneratedValue
    private Long id;
	@Column(name = "message_id")
	private Long messageId;
	@Column(name = "comment_id")
	private Long commentId;
	@Column
    private String path;
    @Column(nullable = false)
    private String name;
    @Column(name = "content_type")
    private String contentType;
    @Column(name = "last_modified", nullable = false)
    private Timestamp lastModified;
    @Column
    private Long length;

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }

    @JSON(serialize = true)
    public String getEncodedName() {
        if (name == null) {
            return null;
        }
        try {
            return URLEncoder.encode(name.split("\\.")[0], "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return name;
        }
    }

    @JSON(serialize = true)
    public boolean getImage() {
        return contentType != null && contentType.startsWith("image/");
    }

    @JSON(serialize = false)
    public boolean isTemporary() {
        return messageId == null;
    }

    @JSON(serialize = true)
    public String getHsize() {
        if (length == null) {
            return "";
        }

        long l = length;
        if (l < 1024) {
            return l + " bytes";
        } else if (l < 1024 * 1024) {
            return new BigDecimal(l).divide(ONE_KILO, 1, RoundingMode.HALF_UP) + " KB";
        } else {
            return new BigDecimal(l).divide(ONE_MEGA, 1, RoundingMode.HALF_UP) + " MB";
        }
    }

    /**
     * Static finals are set when the class loads, so declaring them after getHsize does not
     * matter.
     */
    private static final BigDecimal ONE_KILO = new BigDecimal(1024);
    private static final BigDecimal ONE_MEGA = new BigDecimal(1024 * 1024);

    public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@JSON(serialize = false)
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public Timestamp getLastModified() {
		return lastModified;
	}

	public void setLastModified(Timestamp lastModified) {
		this.lastModified = lastModified;
	}

	public void setLength(Long length) {
		this.length = length;
	}

	public Long getLength() {
		return length;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public Long getMessageId() {
		return messageId;
	}

	public void setCommentId(Long commentId) {
		this.commentId = commentId;
	}

	public Long getCommentId() {
		return commentId;
	}
}
