/*
 * JPA mapped superclass giving each timeline table a generated id, a required message_id column
 * and a timestamp. Subclasses pass either a Message, whose id is read, or the message id itself.
 */
package com.pelvirio.bpms.core.model.feed;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * タイムラインの基本部分を提供します。
 */
@MappedSuperclass
public class AbstractTimeline {
    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "message_id", nullable = false)
    private Long messageId;
    @Column(name = "timestamp")
    private Timestamp timestamp;

    public AbstractTimeline() {
    }

    public AbstractTimeline(Message message, Timestamp timestamp) {
        messageId = message.getId();
        this.timestamp = timestamp;
    }

    /**
     * Package-private; used where the message id comes from a comment or like instead of a Message
     * object.
     */
    AbstractTimeline(Long messageId, Timestamp timestamp) {
        this.messageId = messageId;
        this.timestamp = timestamp;
    }

    public Long getMessageId() {
        return messageId;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }
}
